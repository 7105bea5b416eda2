/*
 * Serializable value record holding three strings: lang, name and file.
 */
package app.daldeno.ui

import kotlinx.serialization.Serializable

@Serializable
data class SavedCaption(val lang: String, val name: String, val file: String) {
}
