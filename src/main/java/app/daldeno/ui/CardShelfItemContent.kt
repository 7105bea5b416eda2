package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.daldeno.engine.MusicCard

/** Элемент шелфа карточек: [CardTile] для карточки по индексу. */
internal fun CardShelfItemContent(
    items: List<MusicCard>,
    app: AppState,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
        val card = items[i]
        // Remembered per app and card, so the action is rebuilt only when either changes, not on
        // every recomposition.
        CardTile(card, remember(app, card) { CardTileAction(app, card) })
}
