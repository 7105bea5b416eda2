package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private val busyIndicator: @Composable LazyItemScope.() -> Unit = { Busy() }

/**
 * The body is empty, so passing this as a slot draws nothing.
 */
private val tvBrowseEmpty: @Composable () -> Unit = {}
