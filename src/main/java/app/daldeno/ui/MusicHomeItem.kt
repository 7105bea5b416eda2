package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Чип недавнего запроса: клик запускает поиск по его тексту. */
    private class MusicHomeItem(
        private val items: List<String>,
        private val search: (String) -> Unit,
    ) : @Composable LazyItemScope.(Int) -> Unit {
        @Composable
        override fun invoke(scope: LazyItemScope, i: Int) {
            val text = items[i]
            // Chips never show as selected; a click searches the text this chip was composed with.
            Chip(
                selected = false,
                onClick = { search(text) },
                text = text,
                icon = Sym.history.outline,
            )
        }
    }
