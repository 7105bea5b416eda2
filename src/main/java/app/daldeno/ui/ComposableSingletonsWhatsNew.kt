/*
 * Composable slot contents for the what's-new view: two button labels and a title.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val whatsNewCloseLabel: @Composable RowScope.() -> Unit = { Text(tr("Close")) }

internal val allReleasesLabel: @Composable RowScope.() -> Unit = { Text(tr("All releases")) }

/**
 * Has no RowScope receiver, so it fits plain composable slots such as titles.
 */
internal val whatsNewTitle: @Composable () -> Unit = { Text(tr("What's new")) }
