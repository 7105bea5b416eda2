/*
 * Defines fixed composable lambdas, held once as top-level values, that other UI code passes in as
 * slot content: a loading item for lazy lists, button labels, an empty slot, and chevron icons for
 * stepping back and forward.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Typed as a LazyItemScope extension so it can be handed directly to a lazy list as an item body.
 */
internal val busyItem: @Composable LazyItemScope.() -> Unit = { Busy() }

internal val seeAllButtonContent: @Composable RowScope.() -> Unit = { Text(tr("See all")) }

/**
 * Draws nothing, for slots that require content but should stay blank.
 */
internal val emptyContent: @Composable () -> Unit = {
}

// The chevron points right, so it is turned around to point back.
internal val previousIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Sym.chevronRight.outline,
        contentDescription = tr("Previous"),
        modifier = Modifier.graphicsLayer { rotationZ = 180f },
    )
}

/**
 * Left unrotated, so the chevron points forward.
 */
internal val nextIcon: @Composable () -> Unit = {
    Icon(imageVector = Sym.chevronRight.outline, contentDescription = tr("Next"))
}

/**
 * The icon has no content description because the text label beside it already names the action.
 */
internal val playButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Sym.playArrow.fill, contentDescription = null, modifier = Modifier.size(20.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = tr("Play"), fontWeight = FontWeight.Bold)
}

/**
 * Draws the same icon as previousIcon but is a separate value.
 */
internal val secondPreviousIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Sym.chevronRight.outline,
        contentDescription = tr("Previous"),
        modifier = Modifier.graphicsLayer { rotationZ = 180f },
    )
}

internal val secondNextIcon: @Composable () -> Unit = {
    Icon(imageVector = Sym.chevronRight.outline, contentDescription = tr("Next"))
}
