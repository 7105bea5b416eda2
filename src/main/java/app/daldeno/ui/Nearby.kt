package app.daldeno.ui

import kotlinx.coroutines.flow.StateFlow

/** Platform local transport for finding and talking to nearby devices. */
interface Nearby {
    /** Nearby devices currently seen. */
    val devices: StateFlow<List<NearDevice>>
    /** Starts the service; incoming messages go to `message(deviceId, tag, msg)`. */
    fun start(id: String, name: String, kind: String,
              message: (deviceId: String, tag: String, msg: Map<String, String>) -> Unit)
    /** Shares the current playback. */ fun announce(now: NearNow?)
    /** Sends a message to one device. */ fun send(to: NearDevice, msg: Map<String, String>)
    /**
     * Counterpart to start; ends the service that start began for finding and messaging nearby
     * devices.
     */
    fun stop()
}
