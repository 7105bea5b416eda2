/*
 * Runs the search screen. It keeps the typed text, the committed query, the suggestions, the type
 * and filter options and a refine of loaded results as Compose state, and shows one of three
 * views: suggestions while any match, recent searches while nothing is committed, and otherwise
 * the filters over the results. A query is committed only through submitTo submitSearch, which
 * sets the committed query, clears the suggestions and puts the query first in the recent
 * searches, and those recent searches feed the suggestions again. SearchResults pages through a
 * pager keyed by the query and options, and searchPage makes each request. The small internal
 * helpers read and write that state and build the click actions of the rows and chips.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.daldeno.engine.InnerTube
import app.daldeno.engine.Item
import app.daldeno.engine.Page
import app.daldeno.engine.SearchOptions
import app.daldeno.engine.SearchRefine
import app.daldeno.engine.Sys
import app.daldeno.engine.Video
import app.daldeno.engine.at
import app.daldeno.engine.continuationOf
import app.daldeno.engine.parseItems
import app.daldeno.rec.Learn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** What a search lists: the type field of [SearchOptions] and its chip's title. */
private val TYPES = listOf(0 to "All", 1 to "Videos", 9 to "Shorts", 2 to "Channels", 3 to "Playlists")
/**
 * Each pair is a value of a [SearchOptions] field and its menu title, listed in menu order rather
 * than value order; the menu checks the entry whose value equals the current one.
 */
private val SORTS = listOf(0 to "Relevance", 2 to "Upload date", 3 to "View count", 1 to "Rating")
private val DURATIONS = listOf(0 to "Any length", 1 to "Under 4 minutes", 3 to "4-20 minutes", 2 to "Over 20 minutes")
private val DATES = listOf(0 to "Any time", 1 to "Last hour", 2 to "Today", 3 to "This week", 4 to "This month", 5 to "This year")
/** The refine's sorts of the loaded results ([SearchRefine.sort]). */
private val REFINE_SORTS = listOf(1 to "Fewest views", 2 to "Oldest first")

/**
 * Search: the field with suggestions from earlier searches, the recent searches while nothing is
 * searched, then the results of the committed query with its type chips and filters.
 */
@Composable
fun SearchScreen(app: AppState, query: String) {
    // Collected as state, so a change to the recent searches or to the grid switch recomposes the
    // screen.
    val settings by app.store.settings.state.collectAsState()
    // The text and the committed query are saveable, so they outlive a recreated activity; the
    // suggestions, filter and refine below use plain remember and go back to their defaults.
    val text = rememberSaveable { mutableStateOf(query) }
    // Empty means nothing is committed, which shows the recent searches; submitSearch sets it.
    val committed = rememberSaveable { mutableStateOf("") }
    val suggestions = remember { mutableStateOf(emptyList<String>()) }
    val filter = remember { mutableStateOf(SearchOptions()) }
    val refine = remember { mutableStateOf(SearchRefine()) }
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // Keyed on the route's query, so it runs again when that query changes and commits it at once;
    // a blank query leaves the screen on the recent searches.
    LaunchedEffect(query) { if (query.isNotBlank()) submitSearch(keyboard, focusManager, scope, app, suggestions, committed, query) }
    // Earlier searches that hold what is typed are the suggestions.
    LaunchedEffect(text.value, settings.recentSearches) {
        // Example: with the text "cat" and the recent searches ["cats", "Dog", "cat"], the result
        // is ["cats"], because the match ignores case and an exact repeat is dropped; at most 8
        // are kept. When the text equals the committed query, the list is empty, so the results
        // stay visible after a submit.
        val t = text.value.trim()
        suggestions.value = if (t.isEmpty() || t == committed.value) emptyList()
            else settings.recentSearches.filter { it != t && it.contains(t, ignoreCase = true) }.take(8)
    }
    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            text.value, { text.value = it }, Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            singleLine = true,
            placeholder = { Text(tr("Search")) },
            leadingIcon = { Icon(Sym.search.outline, null) },
            trailingIcon = { if (text.value.isNotEmpty()) IconButton({ setSearchText(text, "") }) { Icon(Sym.close.outline, tr("Clear")) } },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                SearchFieldSubmit(text.value, text, keyboard, focusManager, scope, app, suggestions, committed)()
            }),
        )
        // The committed query, not the text, drives the results, so editing the field reloads
        // nothing until it is submitted.
        val q = committed.value
        // The order of the cases matters: suggestions that match take the place of the results
        // while a new query is typed.
        when {
            suggestions.value.isNotEmpty() -> {
                val list = suggestions.value
                val row = SuggestionItem(list, keyboard, focusManager, scope, app, text, suggestions, committed)
                // The strings are the item keys, and the lazy list needs them to be unique;
                // submitSearch removes any earlier copy before it adds a query, and the
                // suggestions come from that list.
                LazyColumn { items(list.size, key = { list[it] }) { i -> row(this, i) } }
            }
            q.isEmpty() -> {
                val recent = settings.recentSearches
                if (recent.isEmpty()) Empty(tr("Search for videos, channels and playlists"))
                else {
                    val row = SearchItemContent(recent, keyboard, focusManager, scope, app, text, suggestions, committed)
                    LazyColumn { items(recent.size, key = { recent[it] }) { i -> row(this, i) } }
                }
            }
            else -> {
                SearchFilters(filter, refine)
                // The grid switch is inverted into the rows flag.
                SearchResults(app, q, filter.value, !settings.searchGrid, refine.value)
            }
        }
    }
}

/** The type chips and the menu of sort, length and date, then the refine of the loaded results. */
@Composable
private fun SearchFilters(filter: MutableState<SearchOptions>, refine: MutableState<SearchRefine>) {
    // FilterItem gives a function of (item scope, index) that draws the chip for TYPES at that
    // index.
    val chip = FilterItem(TYPES, filter)
    var open by remember { mutableStateOf(false) }
    var ranging by remember { mutableStateOf(false) }
    val o = searchFilter(filter)
    val r = refine.value
    // The count of options and refine settings in use; the Filters chip is marked and shows this
    // number when it is above 0.
    val n = o.count + r.count
    LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(TYPES.size) { i -> chip(this, i) }
        item {
            Box {
                Chip(n > 0, { open = true }, if (n > 0) "${tr("Filters")} · $n" else tr("Filters"), Sym.tune.outline)
                DropdownMenu(open, { open = false }) {
                    // Each entry is (title, is current, function that sets that field by copy), so
                    // one loop draws all three groups, and a choice changes only its own field
                    // while the type and the other options stay.
                    val picks = SORTS.map { (v, t) -> Triple(t, o.sort == v) { x: SearchOptions -> x.copy(sort = v) } } +
                        DURATIONS.map { (v, t) -> Triple(t, o.duration == v) { x: SearchOptions -> x.copy(duration = v) } } +
                        DATES.map { (v, t) -> Triple(t, o.date == v) { x: SearchOptions -> x.copy(date = v) } }
                    for ((t, on, set) in picks) DropdownMenuItem({ Text(tr(t)) },
                        { open = false; setSearchFilter(filter, set(searchFilter(filter))) },
                        leadingIcon = { if (on) Icon(Sym.check.outline, null) })
                    Text(tr("Sort by"), Modifier.padding(horizontal = 12.dp, vertical = 8.dp), style = MaterialTheme.typography.labelLarge)
                    // Picking the active refine sort sets it back to 0 (no sort), and picking the
                    // other one replaces it.
                    for ((v, t) in REFINE_SORTS) DropdownMenuItem({ Text(tr(t)) },
                        { open = false; refine.value = r.copy(sort = if (r.sort == v) 0 else v) },
                        leadingIcon = { if (r.sort == v) Icon(Sym.check.outline, null) })
                    // The menu closes before the dialog opens, and the check mark follows
                    // r.ranged.
                    DropdownMenuItem({ Text(tr("View count range")) }, { open = false; ranging = true },
                        leadingIcon = { if (r.ranged) Icon(Sym.check.outline, null) })
                }
            }
        }
    }
    // The dialog is shown outside the row, so it does not scroll with the chips.
    if (ranging) ViewRangeDialog(refine) { ranging = false }
}

/** The view-count range of [refine]: an empty field is no limit; a maximum below the minimum can't be set. */
@Composable
private fun ViewRangeDialog(refine: MutableState<SearchRefine>, close: () -> Unit) {
    // The fields start from the current limits, and a null limit shows as empty text.
    var min by remember { mutableStateOf(refine.value.minViews?.toString() ?: "") }
    var max by remember { mutableStateOf(refine.value.maxViews?.toString() ?: "") }
    // toLongOrNull makes an empty field null, which means no limit; the fields keep at most 15
    // digits, so any value fits in a Long.
    val lo = min.toLongOrNull()
    val hi = max.toLongOrNull()
    // Only a maximum below the minimum is rejected; equal values such as 500 and 500 are allowed.
    val bad = lo != null && hi != null && hi < lo
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(enabled = !bad, onClick = { refine.value = refine.value.copy(minViews = lo, maxViews = hi); close() }) { Text(tr("OK")) } },
        dismissButton = { TextButton(onClick = close) { Text(tr("Cancel")) } },
        title = { Text(tr("View count range")) },
        text = {
            Column {
                OutlinedTextField(min, { min = it.filter(Char::isDigit).take(15) }, label = { Text(tr("Minimum views")) },
                    placeholder = { Text(tr("No limit")) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                OutlinedTextField(max, { max = it.filter(Char::isDigit).take(15) }, label = { Text(tr("Maximum views")) },
                    placeholder = { Text(tr("No limit")) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    isError = bad, supportingText = { if (bad) Text(tr("Maximum views must be at least the minimum")) })
            }
        },
    )
}

/**
 * The results of [q], as rows or as a grid, paged as the list nears its end. While [refine] is
 * active they are the loaded results it keeps, in its order, under a note that pages on request.
 */
@Composable
private fun SearchResults(app: AppState, q: String, o: SearchOptions, rows: Boolean, refine: SearchRefine) {
    // The key joins q and o, so a new query or new options start a new list; the refine is not
    // part of the key, so changing it never reloads.
    val pager = rememberPager("search:$q:$o", { searchPage(q, o, null) }, { searchPage(q, o, it) })
    val scope = rememberCoroutineScope()
    val noShorts = app.noShorts
    // Videos marked members are always dropped, and shorts are dropped when noShorts is set;
    // channels and playlists stay.
    val items = pager.items.filter { !(it is Video && (it.members || (noShorts && it.short))) }
    // The refine gets the current time in seconds.
    val shown = refine.apply(items, Sys.nowMs() / 1000)
    val note: @Composable () -> Unit = {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            // n counts only the loaded Videos, so channels and playlists in the list don't count
            // toward the total.
            Text(tr("{m} of {n} loaded videos match. This order and view range only apply to the results loaded so far.")
                .replace("{m}", "${shown.size}").replace("{n}", "${items.count { it is Video }}"),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // While the refine is active, the grid gets no onMore, so this button is the only way
            // to load more pages.
            if (pager.next != null) TextButton({ scope.launch { pager.loadMore() } }) { Text(tr("Load more results")) }
            else Text(tr("No more results to load."), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
    when {
        // An error replaces the view only while nothing is loaded, and retrying calls load again.
        items.isEmpty() && pager.error != null -> Problem(pager.error!!) { scope.launch { pager.load() } }
        // Busy is shown before the first load starts as well as during it.
        items.isEmpty() && (pager.loading || !pager.started) -> Busy()
        items.isEmpty() -> Empty(tr("No results"))
        // With no match, the note still shows, so more results can be loaded to look for one.
        refine.active && shown.isEmpty() -> Column { note(); Empty(tr("No matching videos in the loaded results")) }
        else -> ItemGrid(shown, app, loading = pager.loading, onMore = if (refine.active) null else ({ pager.loadMore() }), rows = rows,
            header = if (refine.active) note else null)
    }
}

/** One page of results: the first one for [q] with [o], or the one after [token]. */
private suspend fun searchPage(q: String, o: SearchOptions, token: String?): Page<Item> {
    // The first page sends the query and the options' params, and later pages send only the
    // continuation token.
    val d = InnerTube.call("search", if (token == null) mapOf("query" to q, "params" to o.params()) else mapOf("continuation" to token))
    // The first response holds the results under contents; a continuation holds them under
    // onResponseReceivedCommands, or under onResponseReceivedActions when that is absent.
    val c = if (token == null) d.at("contents") else d.at("onResponseReceivedCommands") ?: d.at("onResponseReceivedActions")
    // The items and the next token are both read from the same node c.
    return Page(parseItems(c), continuationOf(c))
}

internal fun setSearchText(text: MutableState<String>, value: String) { text.value = value }

internal fun searchFilter(filter: MutableState<SearchOptions>): SearchOptions = filter.value

internal fun setSearchFilter(filter: MutableState<SearchOptions>, value: SearchOptions) { filter.value = value }

/** A type chip's click: that type, the other options kept. */
internal fun filterClick(type: Int, filter: MutableState<SearchOptions>): () -> Unit = SearchFilterSelect(type, filter)

/** A suggestion's click: it becomes the field's text and is searched. */
internal fun suggestionClick(
    suggestion: String, text: MutableState<String>, keyboard: SoftwareKeyboardController?, focusManager: FocusManager,
    scope: CoroutineScope, app: AppState, suggestions: MutableState<List<String>>, query: MutableState<String>,
): () -> Unit = SearchSuggestionSubmit(suggestion, text, keyboard, focusManager, scope, app, suggestions, query)

/**
 * Commits a search: the keyboard goes, [query] becomes [q], and (unless history is paused) it
 * leads the recent searches and teaches the recommender. A blank [q] does nothing.
 */
internal fun submitSearch(
    keyboard: SoftwareKeyboardController?, focusManager: FocusManager, scope: CoroutineScope, app: AppState,
    suggestions: MutableState<List<String>>, query: MutableState<String>, q: String,
) {
    // The query is trimmed, and a blank one returns before any state changes.
    val t = q.trim()
    if (t.isEmpty()) return
    keyboard?.hide()
    focusManager.clearFocus()
    // The suggestions are cleared, so the results show at once, and the effect above keeps them
    // empty while the text equals the committed query.
    suggestions.value = emptyList()
    query.value = t
    // With history paused, the query is still committed but is neither stored nor learned from.
    val s = app.settings
    if (s.historyOff) return
    // Example: the recent searches [a, t, b] with the query t become [t, a, b]; the list keeps at
    // most 20.
    app.store.settings.update { it.copy(recentSearches = (listOf(t) + it.recentSearches.filter { r -> r != t }).take(20)) }
    // Learning runs in the screen's scope, so it is cancelled if the screen leaves composition.
    if (!s.learnOff) scope.launch { Learn.searched(app.store, t) }
}

/** Drops [suggestion] from the recent searches. */
internal fun forgetSearch(app: AppState, suggestion: String) =
    app.store.settings.update { it.copy(recentSearches = it.recentSearches - suggestion) }

/**
 * One shared instance of the forget icon's content, so rows don't build a new lambda each time.
 */
internal object SearchScreenSingletons {
    val iconContent: @Composable () -> Unit = { Icon(Sym.close.outline, tr("Forget")) }
}
