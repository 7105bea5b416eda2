/*
 * Layer block that shifts content down by dy, read here so changes update the layer without
 * recomposing.
 */
package app.daldeno.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class DragOffsetLayer(private val dy: MutableState<Float>) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.translationY = dy.value
    }
}
