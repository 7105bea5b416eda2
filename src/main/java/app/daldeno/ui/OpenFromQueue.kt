package app.daldeno.ui

import app.daldeno.engine.Video

internal class OpenFromQueue(private val pb: app.daldeno.ui.Playback, private val v: Video, private val queue: List<Video>, private val app: AppState) : () -> Unit {
  override fun invoke() {
// Open the chosen video with the part of the queue after it as the play order,
    // then replace the top screen with its watch screen.
    pb.open(v, queue.dropWhile { it.id != v.id }.drop(1))
    // Overwrites the top entry instead of pushing, so stack depth stays unchanged; the stack must
    // not be empty.
    app.stack[app.stack.size - 1] = Screen.Watch(v.id)
  }
}
