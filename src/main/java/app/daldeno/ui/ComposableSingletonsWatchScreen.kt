/*
 * Top-level composable lambdas for the watch screen: button contents with a RowScope receiver,
 * plain icon slots, and lazy-list item contents for comment placeholders and the empty state. Each
 * lambda is built once as a value, so callers can pass it directly to a slot.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val openOnYouTubeLabel: @Composable RowScope.() -> Unit = { Text(tr("Open on YouTube")) }

internal val tryAgainLabel: @Composable RowScope.() -> Unit = { Text(tr("Try again")) }

/**
 * Tinted white, while the close icons keep the default tint.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(
        Sym.arrowBack.fill,
        tr("Back"),
        tint = Color.White,
    )
}

internal val closeIcon: @Composable () -> Unit = {
    Icon(
        Sym.close.fill,
        tr("Close"),
    )
}

/**
 * A fixed literal, not passed through tr like the other labels.
 */
internal val commentOnYouTubeLabel: @Composable RowScope.() -> Unit = { Text("Comentar ou responder no YouTube") }

// Placeholder row shown while comments are loading; the item index is not used.
internal val boneCommentItem: @Composable LazyItemScope.(Int) -> Unit = { BoneComment() }

/**
 * Has no index parameter, so it fits a single item rather than an indexed block.
 */
internal val noCommentsItem: @Composable LazyItemScope.() -> Unit = { Empty(tr("No comments")) }

internal val moreRepliesLabel: @Composable RowScope.() -> Unit = { Text(tr("More replies")) }

/**
 * Same content as closeIcon, but kept as its own value.
 */
internal val secondaryCloseIcon: @Composable () -> Unit = {
    Icon(
        Sym.close.fill,
        tr("Close"),
    )
}
