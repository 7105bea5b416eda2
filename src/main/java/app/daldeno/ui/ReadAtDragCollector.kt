/*
 * Collects interaction events and writes into readAt the time of the most recent drag start or
 * stop.
 */
package app.daldeno.ui

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import app.daldeno.engine.Sys
import kotlinx.coroutines.flow.FlowCollector

/** Начало или конец перетаскивания штампует `readAt` текущим временем. */
private class ReadAtDragCollector (
        private val readAt: MutableState<Long>,
    ) : FlowCollector<Interaction> {
        override suspend fun emit(value: Interaction) {
            // Cancelled drags and all other interactions leave readAt unchanged.
            when (value) {
                is DragInteraction.Start,
                is DragInteraction.Stop -> readAt.value = Sys.nowMs()
            }
        }
    }
