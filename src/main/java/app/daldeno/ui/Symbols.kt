/*
 * Turns path strings into a Symbol of two black 24dp vector icons; the group translation places
 * paths using y from -960 to 0 inside the viewport.
 */
package app.daldeno.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

// Paths are drawn on a 960×960 viewport, shifted down by its height.
private fun sym(name: String, data: String, mirror: Boolean = false): ImageVector = ImageVector
    .Builder(name, 24.dp, 24.dp, 960f, 960f, autoMirror = mirror)
    .addGroup(translationY = 960f)
        .addPath(pathData = addPathNodes(data), fill = SolidColor(Color.Black))
    .clearGroup().build()

/**
 * The filled icon's name gains a Fill suffix; mirror applies to both forms.
 */
internal fun pair(name: String, mirror: Boolean, outline: String, filled: String) =
    Symbol(sym(name, outline, mirror), sym("${name}Fill", filled, mirror))
