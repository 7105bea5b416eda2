package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Чип недавнего запроса: клик запускает поиск по его тексту. */
    internal fun MusicHomeItem(
        items: List<String>,
        search: (String) -> Unit,
    ): @Composable LazyItemScope.(Int) -> Unit = { i ->
            val text = items[i]
            // Chips never show as selected; a click searches the text this chip was composed with.
            Chip(
                selected = false,
                onClick = { search(text) },
                label = text,
                icon = Sym.history.outline,
            )
    }
