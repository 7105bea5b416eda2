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
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import androidx.compose.ui.unit.dp
import app.daldeno.engine.InnerTube
import app.daldeno.engine.Item
import app.daldeno.engine.Page
import app.daldeno.engine.SearchOptions
import app.daldeno.engine.Video
import app.daldeno.engine.at
import app.daldeno.engine.continuationOf
import app.daldeno.engine.parseItems
import app.daldeno.rec.Learn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** What a search lists: the type field of [SearchOptions] and its chip's title. */
private val TYPES = listOf(0 to "All", 1 to "Videos", 9 to "Shorts", 2 to "Channels", 3 to "Playlists")
private val SORTS = listOf(0 to "Relevance", 2 to "Upload date", 3 to "View count", 1 to "Rating")
private val DURATIONS = listOf(0 to "Any length", 1 to "Under 4 minutes", 3 to "4-20 minutes", 2 to "Over 20 minutes")
private val DATES = listOf(0 to "Any time", 1 to "Last hour", 2 to "Today", 3 to "This week", 4 to "This month", 5 to "This year")

/**
 * Search: the field with suggestions from earlier searches, the recent searches while nothing is
 * searched, then the results of the committed query with its type chips and filters.
 */
@Composable
fun SearchScreen(app: AppState, query: String) {
    val settings by app.store.settings.state.collectAsState()
    val text = rememberSaveable { mutableStateOf(query) }
    val committed = rememberSaveable { mutableStateOf("") }
    val suggestions = remember { mutableStateOf(emptyList<String>()) }
    val filter = remember { mutableStateOf(SearchOptions()) }
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    LaunchedEffect(query) { if (query.isNotBlank()) submitSearch(keyboard, focusManager, scope, app, suggestions, committed, query) }
    // Earlier searches that hold what is typed are the suggestions.
    LaunchedEffect(text.value, settings.recentSearches) {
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
        val q = committed.value
        when {
            suggestions.value.isNotEmpty() -> {
                val list = suggestions.value
                val row = SuggestionItem(list, keyboard, focusManager, scope, app, text, suggestions, committed)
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
                SearchFilters(filter)
                SearchResults(app, q, filter.value, !settings.searchGrid)
            }
        }
    }
}

/** The type chips and the menu of sort, length and date. */
@Composable
private fun SearchFilters(filter: MutableState<SearchOptions>) {
    val chip = FilterItem(TYPES, filter)
    var open by remember { mutableStateOf(false) }
    val o = searchFilter(filter)
    LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(TYPES.size) { i -> chip(this, i) }
        item {
            Box {
                Chip(o.count > 0, { open = true }, if (o.count > 0) "${tr("Filters")} · ${o.count}" else tr("Filters"), Sym.tune.outline)
                DropdownMenu(open, { open = false }) {
                    val picks = SORTS.map { (v, t) -> Triple(t, o.sort == v) { x: SearchOptions -> x.copy(sort = v) } } +
                        DURATIONS.map { (v, t) -> Triple(t, o.duration == v) { x: SearchOptions -> x.copy(duration = v) } } +
                        DATES.map { (v, t) -> Triple(t, o.date == v) { x: SearchOptions -> x.copy(date = v) } }
                    for ((t, on, set) in picks) DropdownMenuItem({ Text(tr(t)) },
                        { open = false; setSearchFilter(filter, set(searchFilter(filter))) },
                        leadingIcon = { if (on) Icon(Sym.check.outline, null) })
                }
            }
        }
    }
}

/** The results of [q], as rows or as a grid, paged as the list nears its end. */
@Composable
private fun SearchResults(app: AppState, q: String, o: SearchOptions, rows: Boolean) {
    val pager = rememberPager("search:$q:$o", { searchPage(q, o, null) }, { searchPage(q, o, it) })
    val scope = rememberCoroutineScope()
    val noShorts = app.noShorts
    val items = pager.items.filter { !(it is Video && (it.members || (noShorts && it.short))) }
    when {
        items.isEmpty() && pager.error != null -> Problem(pager.error!!) { scope.launch { pager.load() } }
        items.isEmpty() && (pager.loading || !pager.started) -> Busy()
        items.isEmpty() -> Empty(tr("No results"))
        else -> ItemGrid(items, app, loading = pager.loading, onMore = { pager.loadMore() }, rows = rows)
    }
}

/** One page of results: the first one for [q] with [o], or the one after [token]. */
private suspend fun searchPage(q: String, o: SearchOptions, token: String?): Page<Item> {
    val d = InnerTube.call("search", if (token == null) mapOf("query" to q, "params" to o.params()) else mapOf("continuation" to token))
    val c = if (token == null) d.at("contents") else d.at("onResponseReceivedCommands") ?: d.at("onResponseReceivedActions")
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
    val t = q.trim()
    if (t.isEmpty()) return
    keyboard?.hide()
    focusManager.clearFocus()
    suggestions.value = emptyList()
    query.value = t
    val s = app.settings
    if (s.historyOff) return
    app.store.settings.update { it.copy(recentSearches = (listOf(t) + it.recentSearches.filter { r -> r != t }).take(20)) }
    if (!s.learnOff) scope.launch { Learn.searched(app.store, t) }
}

/** Drops [suggestion] from the recent searches. */
internal fun forgetSearch(app: AppState, suggestion: String) =
    app.store.settings.update { it.copy(recentSearches = it.recentSearches - suggestion) }

internal object SearchScreenSingletons {
    val iconContent: @Composable () -> Unit = { Icon(Sym.close.outline, tr("Forget")) }
}
