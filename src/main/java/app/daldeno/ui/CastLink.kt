package app.daldeno.ui

import kotlinx.coroutines.flow.StateFlow

/** A live cast session, driven like a player. */
interface CastLink : VideoPlayer {
    val device: CastDevice
    /** Why the receiver dropped, once it has. */
    val lost: StateFlow<String?>
    /**
     * Casting calls this only after playback has been pointed back at the phone.
     */
    fun disconnect()
}
