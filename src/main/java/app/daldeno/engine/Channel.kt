package app.daldeno.engine

/**
 * Optional fields default to empty strings when no value is supplied.
 */
data class Channel(
    override val id: String,
    val name: String,
    val avatar: String = "",
    val subsText: String = "",
    val handle: String = "", // channel handle like @handle, if known
) : Item
