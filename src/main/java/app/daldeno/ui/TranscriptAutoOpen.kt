package app.daldeno.ui

import androidx.compose.runtime.MutableState

// Opens the transcript once when playback asks for it: in the side pane on wide layouts,
// otherwise in place of the comments.
internal suspend fun transcriptAutoOpen(
    pb: Playback,
    wide: Boolean,
    side: MutableState<String>,
    transcriptOpen: MutableState<Boolean>,
    commentsOpen: MutableState<Boolean>,
) {
    if (pb.transcriptAsked) {
        // Clear the request first, so one ask opens the transcript once and later calls do
        // nothing.
        pb.transcriptAsked = false
        if (wide) side.value = "transcript" else commentsOpen.value = false
        transcriptOpen.value = true
    }
}
