/*
 * Draws the group at index i as a chip, marked selected when its name equals selected; tapping it
 * calls pickGroupTab.
 */
package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.daldeno.data.SubGroup

@Composable
internal fun LazyItemScope.GroupTabItem(items: List<SubGroup>, i: Int, selected: String, app: AppState){
    val g = items[i]
    Chip(selected == g.name, { pickGroupTab(app, g.name) }, g.name)
}
