package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.daldeno.engine.Post

// Community posts — one PostCard each, wrapped in Narrow.
internal class ChannelPostsItem(
    private val items: List<Post>,
    private val app: AppState,
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // The lookup throws IndexOutOfBoundsException unless i lies within items.
        Narrow { PostCard(app, items[i]) }
    }
}
