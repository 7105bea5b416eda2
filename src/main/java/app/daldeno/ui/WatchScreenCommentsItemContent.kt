package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.daldeno.engine.Comment

/** Item body for the comments list: renders the comment at the index with [CommentView]. */
class WatchScreenCommentsItemContent(
    private val items: List<kotlin.Any?>,
    private val app: AppState,
) : @Composable LazyItemScope.(kotlin.Int) -> Unit {
    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
        index: kotlin.Int,
    ) {
        // The cast throws unless the item at this index is a Comment, so items must hold only
        // comments.
        val comment = items[index] as Comment
        CommentView(app, comment)
    }
}
