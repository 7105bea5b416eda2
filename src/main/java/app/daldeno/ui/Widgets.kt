package app.daldeno.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import kotlinx.coroutines.delay

/** The brand teal, for marks and highlights drawn outside a theme. */
val teal = Teal

/** A network image, cropped to fill its box; nothing but the placeholder tone while it loads. */
@Composable
fun Img(url: String?, modifier: Modifier = Modifier) {
    Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant)) {
        if (!url.isNullOrEmpty()) AsyncImage(url, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
}

/** A round channel picture [size] dp wide; [oneDp] draws a hairline ring around it. */
@Composable
fun Avatar(url: String?, size: Int, modifier: Modifier = Modifier, oneDp: Boolean = false) {
    val ring = if (oneDp) Modifier.border(1.dp, MaterialTheme.colorScheme.outlineVariant, CircleShape) else Modifier
    Img(url, modifier.size(size.dp).clip(CircleShape).then(ring))
}

/** A filter chip with an optional leading icon. */
@Composable
fun Chip(selected: Boolean, onClick: () -> Unit, label: String, icon: ImageVector? = null) {
    FilterChip(
        selected, onClick, { Text(label) },
        leadingIcon = icon?.let { { Icon(it, null, Modifier.size(18.dp)) } },
        shape = RoundedCornerShape(50),
    )
}

@Composable
fun SectionTitle(text: String) {
    Text(text, Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 8.dp),
        style = MaterialTheme.typography.titleLarge)
}

/** The centred message of a list with nothing in it. */
@Composable
fun Empty(text: String) {
    Box(Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 48.dp), contentAlignment = Alignment.Center) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge)
    }
}

/** A spinner while something loads. */
@Composable
fun Busy(modifier: Modifier = Modifier.fillMaxWidth().padding(24.dp)) {
    Box(modifier, contentAlignment = Alignment.Center) { CircularProgressIndicator(Modifier.size(32.dp)) }
}

/** What went wrong, with a button to try again. */
@Composable
fun Problem(message: String, retry: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        Button(retry) { Text(tr("Try again")) }
    }
}

/** A page loaded by [load] for [key]: its title over a spinner meanwhile, [failed] with a retry, then [content]. */
@Composable
fun <T> Loaded(key: String, title: String, failed: String, load: suspend () -> T, content: @Composable (T) -> Unit) {
    var tries by remember { mutableIntStateOf(0) }
    val page by produceState<Result<T>?>(null, key, tries) { value = null; value = runCatching { load() } }
    val p = page
    when {
        p == null -> Column { Text(title, Modifier.padding(16.dp), style = MaterialTheme.typography.headlineSmall); Busy() }
        p.isFailure -> Problem(failed) { tries++ }
        else -> content(p.getOrThrow())
    }
}

/** A small explanatory line under a group of settings. */
@Composable
fun Note(text: String) {
    Text(text, Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/** Grey stand-ins for the cards of a feed that is still loading. */
@Composable
fun Skeleton() {
    val tone = MaterialTheme.colorScheme.surfaceVariant
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        repeat(3) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp)).background(tone))
                Box(Modifier.fillMaxWidth(0.8f).height(14.dp).clip(RoundedCornerShape(4.dp)).background(tone))
                Box(Modifier.fillMaxWidth(0.5f).height(12.dp).clip(RoundedCornerShape(4.dp)).background(tone))
            }
        }
    }
}

/** The app's house mark: a red house with a white play triangle. */
@Composable
fun HouseMark(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        val house = Path().apply {
            moveTo(w * 0.5f, 0f); lineTo(w, h * 0.42f); lineTo(w * 0.88f, h * 0.42f); lineTo(w * 0.88f, h)
            lineTo(w * 0.12f, h); lineTo(w * 0.12f, h * 0.42f); lineTo(0f, h * 0.42f); close()
        }
        drawPath(house, Red)
        val play = Path().apply {
            moveTo(w * 0.40f, h * 0.52f); lineTo(w * 0.66f, h * 0.69f); lineTo(w * 0.40f, h * 0.86f); close()
        }
        drawPath(play, Color.White)
    }
}

/** The platform's logo when it has one, else the house mark and the brand name. */
@Composable
fun Logo(modifier: Modifier = Modifier) {
    val brand = LocalPlatform.current.brandLogo
    if (brand != null) { brand(modifier.height(32.dp)); return }
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        HouseMark(Modifier.size(28.dp))
        Text(L.brand, Modifier.padding(start = 8.dp), fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.titleLarge)
    }
}

/** Translated text. */
@Composable
fun T(text: String) = Text(tr(text))

/** Asks for a name; [done] gets the trimmed text, then the dialog closes. */
@Composable
fun NameDialog(title: String, initial: String, dismiss: () -> Unit, done: (String) -> Unit) {
    var text by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton({ done(text.trim()); dismiss() }, enabled = text.isNotBlank()) { Text(tr("OK")) }
        },
        dismissButton = { TextButton(dismiss) { Text(tr("Cancel")) } },
        title = { Text(title) },
        text = { OutlinedTextField(text, { text = it }, singleLine = true, label = { Text(tr("Name")) }) },
    )
}

/** Clickable that also shows where the remote's focus is: a white ring while focused. */
fun Modifier.tvClickable(shape: Shape = RoundedCornerShape(12.dp), onClick: () -> Unit): Modifier = composed {
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    (if (focused) border(3.dp, Color.White, shape) else this)
        .clip(shape)
        .clickable(source, LocalIndication.current, onClick = onClick)
}

/** Fades and lifts an item in the first time its [key] is shown; later showings appear at once. */
fun Modifier.arrive(key: String, index: Int, seen: MutableSet<in String>): Modifier = composed {
    val fresh = remember(key) { seen.add(key) }
    val shown = remember(key) { Animatable(if (fresh) 0f else 1f) }
    LaunchedEffect(key) {
        if (shown.value < 1f) {
            delay((index % 6) * 40L)
            shown.animateTo(1f, tween(Motion.MEDIUM, easing = Motion.standard))
        }
    }
    graphicsLayer {
        alpha = shown.value
        translationY = (1f - shown.value) * 24.dp.toPx()
    }
}
