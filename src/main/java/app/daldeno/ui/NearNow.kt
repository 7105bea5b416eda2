package app.daldeno.ui

/** What a nearby device is currently playing. */
data class NearNow(
    val id: String, val title: String, val author: String,
    val posMs: Long, val lenMs: Long, val playing: Boolean,
)
