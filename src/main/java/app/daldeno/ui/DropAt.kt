package app.daldeno.ui

import androidx.compose.runtime.MutableState

import app.daldeno.engine.Video

// On drag end, moves the item by the number of whole rows dragged and resets the offset.
internal class DropAt(private val at: Int, private val pb: app.daldeno.ui.Playback, private val v: Video, private val dy: MutableState<Float>, private val rowH: MutableState<Int>) : () -> Unit {
  override fun invoke() {
// Rounds to the nearest whole row, e.g. 130px over 60px rows gives 2.17, so it moves two rows
// down.
val d = (Math.rint((dy.value / rowH.value).toDouble())).toInt()
      dy.value = 0f
      // A zero-row drag skips the move call.
      if (d != 0) pb.moveInQueue(v, at + d)
  }
}
