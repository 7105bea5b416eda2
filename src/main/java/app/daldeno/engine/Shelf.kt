package app.daldeno.engine

/** A titled row of items. */
data class Shelf(
    val title: String,
    val items: List<Item>,
    val playlistId: String? = null,
    val tabParams: String? = null,
) { val id get() = title + (items.firstOrNull()?.id ?: "") }
