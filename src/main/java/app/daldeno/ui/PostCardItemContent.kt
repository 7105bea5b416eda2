/*
 * Draws one lazy-list entry per string in items, passing that string to Img as a 260dp square with
 * 10dp rounded corners.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

internal class PostCardItemContent(
    private val items: List<String>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val url = items[index]
        Img(url, Modifier.size(260.dp).clip(RoundedCornerShape(10.dp)))
    }
}
