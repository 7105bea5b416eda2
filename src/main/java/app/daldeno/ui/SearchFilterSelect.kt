package app.daldeno.ui

import androidx.compose.runtime.MutableState
import app.daldeno.engine.SearchOptions

/** Replaces the first search option with [type]; the other options keep their values. */
internal class SearchFilterSelect(
    private val type: Int,
    private val filter: MutableState<SearchOptions>,
) : Function0<Unit> {
    override fun invoke() {
        // type is passed positionally to copy, so only the first property changes.
        setSearchFilter(filter, searchFilter(filter).copy(type))
    }
}
