/*
 * Shows the current stream's captions as a transcript. The panel decides which caption track and
 * translation to use, fetches and parses it once per caption URL into the shared transcripts
 * cache, then lists the lines with the one at the playback position marked and scrolled into view.
 * A search field filters the lines, highlight marks the matches, and tapping a line seeks playback
 * to it. The download menu has transcriptFile build the file name and body in one of four formats,
 * then hands the bytes to the platform's save call.
 */
package app.daldeno.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import app.daldeno.engine.Caption
import app.daldeno.engine.Net
import app.daldeno.engine.Vtt
import app.daldeno.engine.YouTube
import java.util.HashMap

private val transcriptSearchIcon: @Composable () -> Unit = { Icon(Sym.search.outline, null) }

private val searchTranscriptHint: @Composable () -> Unit = { Text(tr("Search the transcript")) }

private val transcriptClearIcon: @Composable () -> Unit = { Icon(Sym.close.fill, tr("Clear")) }

private val transcriptCloseIcon: @Composable () -> Unit = { Icon(Sym.close.fill, tr("Close")) }

private val downloadTranscriptIcon: @Composable () -> Unit =
    { Icon(Sym.download.outline, tr("Download transcript")) }

/** Parsed transcript lines, cached by caption URL. */
val transcripts = HashMap<String, List<Vtt.Line>>()

/** Transcript of the current stream's captions with search, a caption picker
 *  and a multi-format download. */
@Composable
internal fun TranscriptPanel(app: AppState, onClose: (() -> Unit)?) {
    val playback = app.playback
    val stream = playback.stream
    val ps by app.player.state.collectAsState()
    // Start from the player's caption; until it has one, fall back to the
    // caption playback would choose for this stream.
    val seed = remember(stream) { playback.captionChoice(stream) }
    // A caption picked by hand overrides the player's choice.
    var picked by remember(stream) { mutableStateOf<Caption?>(null) }
    // The caption comes from a hand pick first, then the player's current caption, then the seed.
    val active = picked ?: ps.captions ?: seed?.first
    // A hand-picked caption is never translated. Otherwise the player's translation applies while
    // the player has captions, and the seed's translation applies before that.
    val translated = if (picked != null) null else
        if (ps.captions != null) ps.captionsTranslated else seed?.second
    // url is null when no caption is known, which leads to the no-captions message below.
    val url = active?.let { YouTube.captionUrl(it, translated) }

    // Starting from the cache shows a caption already loaded at once and makes the effect below
    // skip the fetch; keying on url resets lines whenever the caption changes.
    var lines by remember(url) { mutableStateOf(url?.let { transcripts[it] }) }
    var loadFailed by remember(url) { mutableStateOf(false) }
    // The Problem button bumps retry, and because retry is a key of the effect, each new value
    // starts the load again.
    var retry by remember { mutableStateOf(0) }
    LaunchedEffect(url, retry) {
        val u = url ?: return@LaunchedEffect
        // Lines already present came from the cache, so nothing is fetched.
        if (lines != null) return@LaunchedEffect
        loadFailed = false
        try {
            val l = Vtt.lines(Net.get(u))
            // The cache is written before the state, so a later panel for the same URL finds the
            // parsed lines. On failure lines stays null and loadFailed is set, which shows the
            // retry message.
            transcripts[u] = l; lines = l
        } catch (_: Throwable) { loadFailed = true }
    }

    var captionMenu by remember { mutableStateOf(false) }
    var downloadMenu by remember { mutableStateOf(false) }
    // Takes over playback.transcriptSearch only when first remembered and clears it, so a later
    // panel does not repeat that search.
    var query by remember {
        // Take over a pending search term once and clear it.
        mutableStateOf(playback.transcriptSearch.also { playback.transcriptSearch = "" })
    }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(tr("Transcript"), style = MaterialTheme.typography.titleMedium)
                if (active != null) Box {
                    val caps = stream?.captions ?: emptyList()
                    // Shows the translation language's name from LANGS when its code is listed,
                    // else the code itself.
                    val translationMark = if (translated != null) " → ${LANGS.firstOrNull { it.first == translated }?.second ?: translated}" else ""
                    // The arrow and the click target only appear when the stream has more than one
                    // caption, since with one there is nothing to choose.
                    Text(active.name + translationMark + (if (caps.size > 1) " ▾" else ""),
                        modifier = caps.takeIf { it.size > 1 }?.let {
                            Modifier.tvClickable(shape = RoundedCornerShape(6.dp)) { captionMenu = true }
                        } ?: Modifier,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1)
                    // Choosing a caption sets picked, which changes active and url, so the lines
                    // reset and a new load starts.
                    DropdownMenu(captionMenu, { captionMenu = false }) {
                        for (c in caps) DropdownMenuItem(text = { Text(c.name) }, onClick = {
                            captionMenu = false; picked = c
                        })
                    }
                }
            }
            // Download is offered only once lines are loaded and not empty.
            if (!lines.isNullOrEmpty() && active != null) Box {
                IconButton(
                    onClick = { downloadMenu = true },
                ) { Icon(Icons.Filled.Download, tr("Download")) }
                DropdownMenu(downloadMenu, { downloadMenu = false }) {
                    val lns = lines ?: emptyList()
                    // The format keys go to transcriptFile; the file name's language is the
                    // translation target when there is one, else the caption's own language.
                    for ((f, label) in listOf("txt" to tr("Text (.txt)"), "tt" to tr("Text with timestamps (.txt)"),
                        "srt" to "SubRip (.srt)", "vtt" to "WebVTT (.vtt)")) DropdownMenuItem(
                        text = { Text(label) }, onClick = {
                            downloadMenu = false
                            val (name, text) = transcriptFile(lns, f, stream?.title ?: "", translated ?: active.lang)
                            val mime = when (f) { "srt" -> "application/x-subrip"; "vtt" -> "text/vtt"; else -> "text/plain" }
                            app.platform.saveFile(name, mime, text.encodeToByteArray()) { if (it) app.toast(tr("Saved")) }
                        })
                }
            }
            if (onClose != null) IconButton(
                onClick = onClose,
            ) { Icon(Icons.Filled.Close, tr("Close")) }
        }
        OutlinedTextField(query, { query = it },
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            placeholder = { Text(tr("Search transcript")) },
            leadingIcon = { Icon(Icons.Filled.Search, null) },
            trailingIcon = if (query.isNotEmpty()) ({ IconButton(onClick = { query = "" }) { Icon(Icons.Filled.Close, tr("Close")) } }) else null,
            singleLine = true, shape = RoundedCornerShape(24.dp))
        // Order matters: no URL, then a failed load with no lines, then loaded lines; anything
        // else means the load is still running and shows the spinner.
        when {
            url == null -> Empty(tr("This video has no captions"))
            loadFailed && lines == null -> Problem(tr("Couldn't load the transcript."), { retry++ })
            lines != null -> {
                val ls = lines!!
                val listState = rememberLazyListState()
                val q = query.trim()
                // visible holds indices into ls rather than lines, so the current-line check and
                // the row keys still refer to the full list. The trimmed query is matched without
                // regard to case.
                val visible = if (q.isEmpty()) ls.indices.toList()
                    else ls.indices.filter { ls[it].text.contains(q, ignoreCase = true) }
                // The active line is the last one starting at or before the position plus 200 ms,
                // so a line is marked just before it begins. With starts at 0, 4000 and 9000 and
                // position 3850, 4050 reaches 4000, giving index 1; before the first line the
                // result is -1.
                val activeIndex = ls.indexOfLast { it.startMs <= ps.positionMs + 200 }
                // Auto-scroll runs only without a search and while the user is not scrolling. It
                // leaves three lines above the active one, with coerceAtLeast(0) covering the
                // first three lines. Keying on q.isEmpty() scrolls back to the active line when
                // the search is cleared.
                LaunchedEffect(activeIndex, q.isEmpty()) {
                    if (q.isEmpty() && activeIndex >= 0 && !listState.isScrollInProgress)
                        listState.animateScrollToItem((activeIndex - 3).coerceAtLeast(0))
                }
                if (visible.isEmpty()) Empty(tr("No line has \"{q}\"").replace("{q}", q))
                else LazyColumn(Modifier.fillMaxSize(), listState,
                    contentPadding = PaddingValues(bottom = 24.dp)) {
                    if (q.isNotEmpty()) item {
                        Text(tr("{n} lines").replace("{n}", visible.size.toString()),
                            Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                    }
                    // Rows are keyed by their index in the full list, so a row keeps its identity
                    // as the filter changes.
                    items(visible.size, key = { visible[it] }) { i ->
                        val idx = visible[i]; val line = ls[idx]
                        val current = idx == activeIndex
                        // Clicking a row seeks playback to that line's start.
                        Row(
                            Modifier.fillMaxWidth().tvClickable { app.playback.seekTo(line.startMs) }
                                .background(if (current) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                                    else androidx.compose.ui.graphics.Color.Transparent)
                                .padding(horizontal = 12.dp, vertical = 9.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(durationMs(line.startMs),
                                Modifier.padding(horizontal = 6.dp),
                                color = if (current) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelMedium)
                            // Lets the line text be selected and copied.
                            SelectionContainer {
                                Text(highlight(line.text, q), Modifier.weight(1f),
                                    fontWeight = if (current) FontWeight.SemiBold else null)
                            }
                        }
                    }
                }
            }
            else -> Busy(Modifier.fillMaxWidth().padding(32.dp))
        }
    }
}

/** Highlights case-insensitive matches of the search term in the text. */
internal fun highlight(text: String, term: String): AnnotatedString = buildAnnotatedString {
    // An empty term would make indexOf return i on every pass without moving forward, so the text
    // is appended unchanged instead.
    if (term.isEmpty()) { append(text); return@buildAnnotatedString }
    var i = 0
    while (true) {
        // Searches from i without regard to case; -1 means no further match, and the rest of the
        // text is appended plain.
        val at = text.indexOf(term, i, ignoreCase = true)
        if (at < 0) { append(text.substring(i)); break }
        append(text.substring(i, at))
        withStyle(SpanStyle(fontWeight = FontWeight.Bold, background = teal.copy(alpha = 0.30f))) {
            append(text.substring(at, at + term.length))
        }
        // The scan continues after the match, so matches never overlap: "abcabc" with "bc" gives
        // a, bold bc, a, bold bc.
        i = at + term.length
    }
}

/**
 * Returns the file name and body for one format: "txt" is the plain lines, "tt" puts a durationMs
 * stamp before each line, "srt" gives numbered cues with comma milliseconds, and any other key
 * gives WebVTT with its header and dot milliseconds.
 */
fun transcriptFile(lines: List<Vtt.Line>, fmt: String, title: String, lang: String):
        Pair<String, String> {
    fun pad(n: Long, w: Int = 2) = n.toString().padStart(w, '0')
    // Formats milliseconds as hh:mm:ss plus the separator and three-digit milliseconds: 3723456
    // gives 01:02:03,456. Hours are padded to two digits but not capped.
    fun stamp(ms: Long, comma: Char) = "${pad(ms / 3600000)}:${pad(ms / 60000 % 60)}:${pad(ms / 1000 % 60)}$comma${pad(ms % 1000, 3)}"
    // Each SRT or VTT cue ends in a newline, and joining with another newline leaves the blank
    // line between cues.
    val body = when (fmt) {
        "txt" -> lines.joinToString("\n") { it.text }
        "tt" -> lines.joinToString("\n") { "[${durationMs(it.startMs)}] ${it.text}" }
        "srt" -> lines.mapIndexed { i, l -> "${i + 1}\n${stamp(l.startMs, ',')} --> ${stamp(l.endMs, ',')}\n${l.text}\n" }.joinToString("\n")
        else -> "WEBVTT\n\n" + lines.joinToString("\n") { "${stamp(it.startMs, '.')} --> ${stamp(it.endMs, '.')}\n${it.text}\n" }
    }
    // Control characters and the characters \ / : * ? " < > | become spaces, runs of whitespace
    // collapse to one, and the result is trimmed, cut to 120 characters and replaced by
    // "transcript" when empty. For example, "A/B: test" becomes "A B test".
    val stem = title.map { if (it.code < 32 || it in "\\/:*?\"<>|") ' ' else it }.joinToString("")
        .replace(Regex("\\s+"), " ").trim().take(120).ifEmpty { "transcript" }
    // "tt" is saved as .txt with a " (timestamps)" marker, and every other format uses its key as
    // the extension, so "A B test" in en as srt is named "A B test [en].srt".
    val suffix = (if (fmt == "tt") " (timestamps)" else "") + ".${ if (fmt == "tt") "txt" else fmt }"
    // Trailing whitespace is trimmed and one newline added, so every file ends with exactly one
    // line break.
    return "$stem [$lang]$suffix" to (body.trimEnd() + "\n")
}
