package app.daldeno.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Draws one suggestion row per index, sharing all state through the constructor.
 */
private class SuggestionItem(
    private val items: List<String>,
    private val keyboard: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val scope: CoroutineScope,
    private val app: AppState,
    private val text: MutableState<String>,
    private val suggestions: MutableState<List<String>>,
    private val query: MutableState<String>
) : @Composable LazyItemScope.(Int) -> Unit {
    /**
     * The scope parameter is the LazyItemScope receiver and shadows the coroutine scope property,
     * hence the qualified references.
     */
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or the lookup throws.
        val item = this@SuggestionItem.items[index]
        // The click handler is rebuilt only when the suggestion or one of its dependencies changes.
        val onClick = remember(
            item,
            this@SuggestionItem.keyboard,
            this@SuggestionItem.focusManager,
            this@SuggestionItem.scope,
            this@SuggestionItem.app
        ) {
            // text, suggestions and query are not remember keys, so they must stay the same state
            // instances for the handler to use current ones.
            suggestionClick(
                suggestion = item,
                text = this@SuggestionItem.text,
                keyboard = this@SuggestionItem.keyboard,
                focusManager = this@SuggestionItem.focusManager,
                scope = this@SuggestionItem.scope,
                app = this@SuggestionItem.app,
                suggestions = this@SuggestionItem.suggestions,
                query = this@SuggestionItem.query
            )
        }
        // clickable comes before padding, so the padded area is also part of the click target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    enabled = true,
                    onClickLabel = null,
                    role = null,
                    onClick = onClick
                )
                .padding(
                    horizontal = 20.dp,
                    vertical = 12.dp
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With no content description, the row is announced by its text alone.
            Icon(
                imageVector = Sym.Search.outline,
                contentDescription = null
            )
            // Start padding keeps a 16dp gap between icon and text.
            Text(
                modifier = Modifier.padding(start = 16.dp),
                text = item
            )
        }
    }
}
