package app.daldeno.ui

/**
 * Removes cid from both ch and hiddenChannels in one taste update, keeping other fields.
 */
internal class ForgetChannelAction(
    private val app: AppState,
    private val cid: String
) : () -> Unit {
    override fun invoke() { app.store.taste.update { it.copy(ch = it.ch-cid, hiddenChannels = it.hiddenChannels-cid) } }
}
