/*
 * Removes cid from ch only; unlike ForgetChannelAction, hiddenChannels keeps cid.
 */
package app.daldeno.ui

internal class RemoveChannelAction(
    private val app: AppState,
    private val cid: String
) : () -> Unit {
    override fun invoke() { app.store.taste.update { it.copy(ch = it.ch-cid) } }
}
