/*
 * Moves the captured video from queue index at to at minus one.
 */
package app.daldeno.ui

import app.daldeno.engine.Video

internal class MoveEarlier(private val pb: app.daldeno.ui.Playback, private val v: Video, private val at: Int) : () -> Unit {
  override fun invoke() {
pb.moveInQueue(v, at - 1)
  }
}
