package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.daldeno.engine.Post

// Community posts — one PostCard each, wrapped in Narrow.
internal fun ChannelPostsItem(
    items: List<Post>,
    app: AppState,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
        // The lookup throws IndexOutOfBoundsException unless i lies within items.
        Narrow { PostCard(app, items[i]) }
}
