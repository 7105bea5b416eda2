/*
 * Bundles a Screen with its text label and Symbol icon; as a data class, two instances are equal
 * when all three fields match.
 */
package app.daldeno.ui

data class TvTab(
    val screen: Screen,
    val label: String,
    val icon: Symbol,
)
