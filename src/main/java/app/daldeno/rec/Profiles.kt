package app.daldeno.rec

import app.daldeno.data.Settings
import app.daldeno.data.Store
import app.daldeno.data.Taste
import app.daldeno.data.storeJson
import kotlinx.serialization.Serializable

/** Named taste profiles. Each holds a full Taste. Export/import is a versioned JSON file. */
object Profiles {
    fun active(store: Store): String = store.settings.value.profile

    /** "" = the Main profile (the legacy root taste), then the named ones, sorted. */
    fun names(store: Store): List<String> = listOf("") + (store.profiles.value.keys + active(store))
        .filter { it.isNotEmpty() }.distinct().sortedBy { it.lowercase() }

    /** Stores the live taste under the current name and loads the wanted one as the new live taste.
     *  Seen history and hidden videos/channels stay with the live taste across a switch. */
    fun switch(store: Store, name: String) {
        val current = active(store)
        // Returning early keeps a same-name switch from saving the live taste over itself and
        // wiping its seen and hidden lists.
        if (name == current) return
        val live = store.taste.value
        val target = store.profiles.value[name] ?: Taste()
        // The target leaves the stored map because it becomes the live taste. The outgoing taste
        // is stored without seen and hidden lists, since those follow the live taste.
        store.profiles.update { it - name + (current to live.copy(seen = emptyMap(), hiddenVideos = emptyList(), hiddenChannels = emptyList())) }
        store.taste.update { target.copy(seen = live.seen, hiddenVideos = live.hiddenVideos, hiddenChannels = live.hiddenChannels) }
        store.settings.update { it.copy(profile = name) }
    }

    /** Renaming the active profile only changes its name in the settings.
     *  Returns false on empty/duplicate names. */
    fun rename(store: Store, old: String, new: String): Boolean {
        val n = new.trim()
        // Main cannot be renamed, and names(store) covers Main, the active name and stored ones.
        if (old.isEmpty() || n.isEmpty() || n in names(store)) return false
        if (old == active(store)) store.settings.update { it.copy(profile = n) }
        else store.profiles.update { m -> m[old]?.let { m - old + (n to it) } ?: m }
        return true
    }

    /** Deleting the active profile switches to the Main profile first; the Main profile itself is never deleted. */
    fun delete(store: Store, name: String) {
        if (name.isEmpty()) return
        // Switching first carries seen and hidden lists over to Main; the profile then stored
        // under name is removed below.
        if (name == active(store)) switch(store, "")
        store.profiles.update { it - name }
    }

    /** The profile as a file named after it: channel and keyword scores, and the names of scored channels. */
    fun export(store: Store, name: String): Pair<String, ByteArray> {
        val taste = when {
            name == active(store) -> store.taste.value
            else -> store.profiles.value[name] ?: Taste()
        }
        // Keep the scores, and channel names only for channels that have a score.
        val names = taste.names.filterKeys { it in taste.ch }
        val portable = Taste(ch = taste.ch, kw = taste.kw, names = names)
        // Runs of characters other than letters, digits, '_' and '-' become a single '-'.
        val safe = buildString {
            // "My Mix!" becomes "My-Mix", an empty name becomes "main", and a name of only symbols
            // falls back to "profile".
            for (c in name.ifEmpty { "main" }) {
                if (c.isLetterOrDigit() || c == '_' || c == '-') append(c)
                else if (lastOrNull() != '-') append('-')
            }
        }.trim('-').ifEmpty { "profile" }
        val json = storeJson.encodeToString(ProfileFile.serializer(), ProfileFile("profile", 1, name, portable))
        return "daldeno-profile-$safe.json" to json.encodeToByteArray()
    }

    /** Read back a Daldeno profile file as a NEW named profile, never overwriting anything.
     *  Returns the stored name, or null when the file is not a profile. */
    fun import(store: Store, text: String, mainName: String): String? {
        // Malformed JSON returns null instead of throwing.
        val file = runCatching { storeJson.decodeFromString(ProfileFile.serializer(), text) }.getOrNull() ?: return null
        if (file.daldeno != "profile" || (file.taste.ch.isEmpty() && file.taste.kw.isEmpty())) return null
        // The 40-character cap applies before any " (n)" suffix.
        val proposed = file.name.trim().take(40).ifEmpty { mainName }
        val taken = names(store)
        var name = proposed
        var n = 2
        // If "Jazz" is taken, this tries "Jazz (2)", then "Jazz (3)", and so on.
        while (name in taken) name = "$proposed ($n)".also { n++ }
        val incoming = file.taste
        // Scores are clamped to ±10 and keywords are limited to the first 2000.
        store.profiles.update {
            it + (name to Taste(
                ch = incoming.ch.mapValues { row -> row.value.coerceIn(-CAP, CAP) },
                kw = incoming.kw.entries.take(2000).associate { row -> row.key to row.value.coerceIn(-CAP, CAP) },
                names = incoming.names.filterKeys { ch -> ch in incoming.ch },
            ))
        }
        return name
    }

    @Serializable private class ProfileFile(val daldeno: String, val version: Int, val name: String, val taste: Taste)
}
