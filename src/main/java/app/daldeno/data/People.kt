/*
 * Serializable record holding a current name, a list of names, a first name, a pins map and an
 * ask-on-open flag; every field has a default.
 */
package app.daldeno.data

import kotlinx.serialization.Serializable

@Serializable
data class People(
    val current: String = "",
    val names: List<String> = emptyList(),
    val firstName: String = "",
    val pins: Map<String, String> = emptyMap(),
    val askOnOpen: Boolean = false,
)
