package app.daldeno.ui

/**
 * One shared handler for lines that do nothing when tapped.
 */
private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
