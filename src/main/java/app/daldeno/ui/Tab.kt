/*
 * Holds a screen, its label, and on and off icons.
 */
package app.daldeno.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class Tab(val screen: Screen, val label: String, val on: ImageVector, val off: ImageVector)
