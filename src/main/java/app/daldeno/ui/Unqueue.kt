/*
 * Passes the captured video to Playback.unqueue each time it is invoked.
 */
package app.daldeno.ui

import app.daldeno.engine.Video

internal class Unqueue(private val pb: app.daldeno.ui.Playback, private val v: Video) : () -> Unit {
  override fun invoke() {
pb.unqueue(v)
  }
}
