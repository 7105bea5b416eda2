/*
 * Serializable card record; only id is required, and the other fields default to empty strings.
 */
package app.daldeno.data

import kotlinx.serialization.Serializable

@Serializable
data class CardMeta(val id: String, val title: String = "", val subtitle: String = "", val art: String = "", val kind: String = "")
