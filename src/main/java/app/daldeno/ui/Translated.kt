/*
 * Result of a translation: either a text value or one of three outcomes with no text.
 */
package app.daldeno.ui

sealed interface Translated {
    data class Text(val text: String) : Translated
    data object NeedsDownload : Translated
    data object SameLanguage : Translated
    data object Failed : Translated
}
