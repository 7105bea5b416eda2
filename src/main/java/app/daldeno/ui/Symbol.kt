package app.daldeno.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** One glyph with two forms: outline and fill. */
class Symbol(val outline: ImageVector, val fill: ImageVector)
