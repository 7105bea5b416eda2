package app.daldeno.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Kept in top-level vals, so each lambda is built once and the same instance is passed on every
 * recomposition. The four titles share padding and titleLarge, so change them together or headers
 * will no longer line up.
 */
private val watchTimeTitle: @Composable LazyItemScope.() -> Unit = {
    Text(
        tr("Watch time"),
        Modifier.padding(start = 4.dp, top = 20.dp, bottom = 10.dp),
        style = MaterialTheme.typography.titleLarge,
    )
}

private val topChannelsTitle: @Composable LazyItemScope.() -> Unit = {
    Text(
        tr("Channels you watched most (30 days)"),
        Modifier.padding(start = 4.dp, top = 20.dp, bottom = 10.dp),
        style = MaterialTheme.typography.titleLarge,
    )
}

private val topArtistsTitle: @Composable LazyItemScope.() -> Unit = {
    Text(
        tr("Artists you listened to most (30 days)"),
        Modifier.padding(start = 4.dp, top = 20.dp, bottom = 10.dp),
        style = MaterialTheme.typography.titleLarge,
    )
}

private val recapTitle: @Composable LazyItemScope.() -> Unit = {
    Text(
        tr("Recap"),
        Modifier.padding(start = 4.dp, top = 20.dp, bottom = 10.dp),
        style = MaterialTheme.typography.titleLarge,
    )
}

/**
 * The RowScope receiver matches a Material3 button's content slot, so this can be passed straight
 * in.
 */
private val breakRemindersButtonText: @Composable RowScope.() -> Unit = { Text(tr("Break reminders")) }

private val emptyStats: @Composable LazyItemScope.() -> Unit = {
    Empty(tr("Nothing counted yet. Watch time shows up here as you watch and listen."))
}
