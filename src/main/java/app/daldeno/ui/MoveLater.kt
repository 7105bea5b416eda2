/*
 * Moves the captured video from queue index at to at plus one.
 */
package app.daldeno.ui

import app.daldeno.engine.Video

internal class MoveLater(private val pb: app.daldeno.ui.Playback, private val v: Video, private val at: Int) : () -> Unit {
  override fun invoke() {
pb.moveInQueue(v, at + 1)
  }
}
