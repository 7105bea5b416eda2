package app.daldeno.ui

import kotlinx.coroutines.flow.StateFlow

/** Discovers Cast receivers and opens a session on one of them. */
interface Caster {
    val devices: StateFlow<List<CastDevice>>
    val scanning: StateFlow<Boolean>
    /** Opens a session. Throws when the receiver can't be reached. */
    suspend fun connect(d: CastDevice): CastLink
    /**
     * Casting.open starts this when no devices are known or nothing is being cast.
     */
    fun scan()
    /** Called with the device once a session is up, and with null after it ends. */
    fun casting(d: CastDevice?) {}
}
