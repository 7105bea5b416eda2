package app.daldeno.ui

import app.daldeno.engine.Video

// Default content type for shelf items: none
object TvShelfNoKey : kotlin.Function1<Video, Any?> {
    /**
     * Null gives every shelf card the same content type.
     */
    override operator fun invoke(item: Video) = null
}
