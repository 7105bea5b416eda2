/*
 * Shared click handler that does nothing, passed where an action is required.
 */
package app.daldeno.ui

internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
