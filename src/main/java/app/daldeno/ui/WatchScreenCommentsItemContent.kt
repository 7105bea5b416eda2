package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.daldeno.engine.Comment

/** Item body for the comments list: renders the comment at the index with [CommentView]. */
fun WatchScreenCommentsItemContent(
    items: List<kotlin.Any?>,
    app: AppState,
): @Composable LazyItemScope.(kotlin.Int) -> Unit = { index ->
        // The cast throws unless the item at this index is a Comment, so items must hold only
        // comments.
        val comment = items[index] as Comment
        CommentView(app, comment)
}
