/*
 * Compose dialogs and a label helper for switching between the people who share the app, guarding
 * a switch with an optional numeric PIN, setting or removing that PIN, and adding a person. Each
 * reads the people state from app.store.people.value and writes only through Store calls (setPin,
 * addPerson, people.update) and AppState.switchPerson. PersonSwitch either switches at once or
 * shows PinDialog, whose check callback does the switch and returns whether it succeeded so the
 * dialog can clear and flag the field. Every PIN field keeps only digits, at most 8, and its OK
 * button needs at least 4.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import app.daldeno.data.Store

/** Name to show for a people entry; an empty entry is the first person: the stored first name, or "First person" if unset. */
fun personLabel(app: AppState, entry: String): String {
    val p = app.store.people.value
    // An empty entry stands for the first person, whose label comes from firstName rather than
    // from Store.personName.
    if (entry.isEmpty()) return p.firstName.ifEmpty { tr("First person") }
    return Store.personName(entry)
}

/**
 * Switches to the person [id]. Calls `done` once the switch is granted
 * (immediately when there is no PIN or it is already the current person,
 * after the PIN otherwise).
 */
@Composable
fun PersonSwitch(
    app: AppState,
    id: String?,
    cancel: () -> Unit,
    done: () -> Unit = {},
) {
    // A null id means no switch is pending, so nothing is composed.
    if (id == null) return
    // With no PIN set, or when the target is already current, the switch runs without asking.
    // LaunchedEffect keyed on id runs it once after composition instead of on every recomposition,
    // and a different id restarts it.
    if (!app.store.hasPin(id) || id == app.store.people.value.current) {
        LaunchedEffect(id) {
            app.switchPerson(id)
            done()
        }
        return
    }
    // The matching names entry only labels the title; when none matches, the name part of the
    // title is left empty.
    val name = app.store.people.value.names.firstOrNull { Store.personId(it) == id }
    // check runs on each OK press. On a correct PIN it switches, calls done and returns true, so
    // PinDialog leaves its field alone; cancel is not called on success.
    PinDialog(
        app = app,
        title = tr("PIN for {n}").replace("{n}", name?.let { personLabel(app, it) } ?: ""),
        cancel = cancel,
        check = { pin ->
            if (app.store.pinOk(id, pin)) {
                // The switch happens before done, so done runs with the new person already set.
                app.switchPerson(id)
                done()
                true
            } else {
                false
            }
        },
    )
}

/**
 * Asks for a PIN and passes it to [check]; when that returns false the field
 * is cleared and marked wrong.
 */
@Composable
fun PinDialog(
    app: AppState,
    title: String,
    cancel: () -> Unit,
    check: (String) -> Boolean,
) {
    // pin and wrong survive recomposition but start fresh each time the dialog enters composition.
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    // Typing keeps digits only, cut to 8, so "12a3456789" becomes "12345678". It also clears the
    // wrong flag, so the error shows only until the next edit.
    AlertDialog(
        onDismissRequest = cancel,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = pin,
                onValueChange = {
                    pin = it.filter(Char::isDigit).take(8)
                    wrong = false
                },
                label = { Text(tr("PIN")) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                isError = wrong,
                supportingText = if (wrong) { { Text(tr("Wrong PIN")) } } else null,
                modifier = Modifier.fillMaxWidth(),
            )
        },
        confirmButton = {
            TextButton(
                enabled = pin.length >= 4,
                onClick = {
                    if (!check(pin)) {
                        // After a rejected PIN the field is emptied and marked wrong, so the next
                        // attempt starts from a blank field.
                        wrong = true
                        pin = ""
                    }
                },
            ) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = cancel) { Text(tr("Cancel")) } },
    )
}

/** Set (or remove) the current person's PIN. Asked when switching to them. */
@Composable
fun SetPinDialog(app: AppState, close: () -> Unit) {
    var pin by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // current is read at composition, so both setPin and hasPin act on the person who was current
    // when the dialog was drawn.
    val current = app.store.people.value.current
    AlertDialog(
        onDismissRequest = close,
        title = {
            val name = app.store.people.value.names.firstOrNull { Store.personId(it) == current }
            Text(tr("PIN for {n}").replace("{n}", personLabel(app, name ?: "")))
        },
        text = {
            Column {
                Text(
                    tr("Asked before switching to you, so others can't open your library"),
                    style = MaterialTheme.typography.bodySmall,
                )
                // The new PIN field uses the same digits-only, 8-long filter as PinDialog.
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it.filter(Char::isDigit).take(8) },
                    label = { Text(tr("New PIN")) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.fillMaxWidth(),
                )
                // Confirm is flagged only once it has 4 or more digits and differs from pin, so a
                // partly typed entry shows no error. OK needs pin to have 4 or more digits and to
                // equal confirm.
                OutlinedTextField(
                    value = confirm,
                    onValueChange = { confirm = it.filter(Char::isDigit).take(8) },
                    label = { Text(tr("Confirm")) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    isError = confirm.length >= 4 && confirm != pin,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = pin.length >= 4 && pin == confirm,
                onClick = {
                    app.store.setPin(current, pin)
                    app.toast(tr("PIN set"))
                    close()
                },
            ) { Text("OK") }
        },
        dismissButton = {
            if (app.store.hasPin(current)) {
                // When a PIN exists, the dismiss slot offers Remove, which passes null to setPin.
                // Tapping outside still calls close and keeps the PIN.
                TextButton(onClick = {
                    app.store.setPin(current, null)
                    app.toast(tr("PIN removed"))
                    close()
                }) { Text(tr("Remove")) }
            } else {
                // With no PIN set, there is nothing to remove, so the button only closes.
                TextButton(onClick = close) { Text(tr("Cancel")) }
            }
        },
    )
}

/**
 * Add a person and switch to them; on a fresh setup it first asks for
 * **your** name.
 */
@Composable
fun AddPersonDialog(app: AppState, close: () -> Unit) {
    // A snapshot taken at composition; empty names marks a fresh setup, both for which fields are
    // shown and for the onClick check.
    val people = app.store.people.value
    var name by remember { mutableStateOf("") }
    var mine by remember { mutableStateOf(people.firstName) }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            TextButton(
                enabled = name.isNotBlank(),
                onClick = {
                    // On a fresh setup, store your own name first.
                    if (people.names.isEmpty()) {
                        // This runs only on a fresh setup, and before addPerson. It stores your
                        // name as the first person's label; a blank name leaves personLabel
                        // falling back to "First person".
                        app.store.people.update { it.copy(firstName = mine.trim()) }
                    }
                    val id = app.store.addPerson(name.trim())
                    close()
                    // Switch straight to the new person.
                    app.switchPerson(id)
                    app.toast(tr("Now using the app: {n}").replace("{n}", name.trim()))
                },
            ) { Text(tr("Add")) }
        },
        dismissButton = { TextButton(onClick = close) { Text(tr("Cancel")) } },
        title = { Text(tr("Add person")) },
        text = {
            Column {
                // The "your name" field appears under the same empty-names condition that the
                // onClick uses to save it.
                if (people.names.isEmpty()) {
                    Text(
                        tr("Your name (the library on this device now)"),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Your name is cut to 30 characters here and trimmed only when saved.
                    OutlinedTextField(
                        value = mine,
                        onValueChange = { mine = it.take(30) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(12.dp))
                }
                Text(tr("Their name"), style = MaterialTheme.typography.bodySmall)
                // The name is cut to 30 characters before ':' is removed, so "a:b" becomes "ab"
                // and the result can be shorter than 30. Add stays disabled while the name is
                // blank, and the name is trimmed for both addPerson and the toast.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(30).replace(":", "") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
    )
}
