package app.daldeno.ui

import app.daldeno.engine.Song

/** Действие тайла: запустить радио по треку. */
internal class PlayRadioAction (
        private val app: AppState,
        private val song: Song
    ) : () -> Unit {
        override fun invoke() {
            // Each call starts radio for the song given at construction.
            app.playback.playRadio(song)
        }
    }
