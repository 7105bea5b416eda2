package app.daldeno.data

import kotlinx.serialization.Serializable

/** A named group of channels. */
@Serializable
data class SubGroup(
    val name: String,
    val channels: List<String> = emptyList(),
)
