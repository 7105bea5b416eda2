package app.daldeno.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * A null description marks the search icon as decorative, so accessibility services skip it. The
 * other icons carry spoken labels.
 */
private val searchIcon: @Composable () -> Unit = { Icon(Sym.search.outline, null) }

private val searchTranscriptHint: @Composable () -> Unit = { Text(tr("Search the transcript")) }

private val clearIcon: @Composable () -> Unit = { Icon(Sym.close.fill, tr("Clear")) }

private val closeIcon: @Composable () -> Unit = { Icon(Sym.close.fill, tr("Close")) }

private val downloadTranscriptIcon: @Composable () -> Unit =
    { Icon(Sym.download.outline, tr("Download transcript")) }
