package app.daldeno.ui

import androidx.compose.foundation.gestures.BringIntoViewSpec

import kotlin.math.min

// Keeps a focused item at least `lead` from the start and `trail` from the end; with `pin` it is always aligned at `lead`
class TvScroll(
    private val lead: Float,
    private val trail: Float,
    private val pin: Boolean
) : BringIntoViewSpec {
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        if (pin)
            return offset - lead
        return when {
            offset < lead -> offset - lead
            // Scroll only enough to clear the trail margin, never beyond lead; e.g. lead 50, trail
            // 100, container 1000, offset 850, size 200 gives min(150, 800) = 150.
            offset + size > containerSize - trail ->
                min(offset + size - (containerSize - trail), offset - lead)
            else -> 0f
        }
    }
}
