package app.daldeno.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class Casting(private val app: AppState) {
    val caster: Caster? get() = app.platform.caster

    /** The device being connected to. */
    var connecting by mutableStateOf<CastDevice?>(null)
        private set

    /** The running connect. */
    private var job: Job? = null

    /** The session while casting, null otherwise. */
    var link by mutableStateOf<CastLink?>(null)
        private set

    /** Whether the device picker is shown. */
    var picking by mutableStateOf(false)

    fun open() {
        picking = true
        caster?.let { if (it.devices.value.isEmpty() || link == null) it.scan() }
    }

    /** Moves to the chosen device. The old session ends only once the new one is connected,
     *  so a failed connect changes nothing. */
    fun connect(d: CastDevice) {
        val caster = caster ?: return
        picking = false
        // Picking the device already cast to only closes the picker.
        if (link?.device?.id == d.id) return
        // Only the latest choice proceeds; a pending earlier connect is dropped.
        if (connecting != null) job?.cancel()
        connecting = d
        job = app.scope.launch {
            val new = try {
                caster.connect(d)
            } catch (e: CancellationException) {
                // A connect cancelled by a newer choice ends silently, without a toast.
                throw e
            } catch (e: Exception) {
                connecting = null
                app.toast(tr("Couldn't connect to {d}").replace("{d}", d.name))
                return@launch
            }
            connecting = null
            // Taken before the old session is left, so the new one goes on from there.
            val at = app.player.state.value.positionMs
            link?.let { leave(it, resume = false) }
            link = new
            caster.casting(d)
            app.player.target.value = new
            // Stop the phone's own player.
            app.player.local.stop()
            app.playback.replay(at)
            app.starNote(true)
            // Waits until the receiver reports the connection lost.
            val why = new.lost.filterNotNull().first()
            // A later connect or stop may have left this session already; its loss is then
            // ignored.
            if (link === new) {
                leave(new, resume = true)
                app.toast(tr("Lost the connection to {d}").replace("{d}", d.name) + " (" + tr(why) + ")")
            }
        }
    }

    /** Ends the session and replays on the phone at the session's position. */
    fun stop() {
        link?.let { leave(it, resume = true) }
    }

    /** Returns playback to the phone; replays there only when [resume] is set. */
    private fun leave(l: CastLink, resume: Boolean) {
        // Leaving twice or leaving a replaced session does nothing, so stop and a reported loss
        // don't both act.
        if (link !== l) return
        // Read before disconnecting, while the session still holds the position.
        val at = l.state.value.positionMs
        link = null
        caster?.casting(null)
        app.player.target.value = app.player.local
        l.disconnect()
        if (resume) app.playback.replay(at, false)
    }
}
