package app.daldeno.cast

import app.daldeno.ui.CastDevice
import app.daldeno.ui.CastLink
import app.daldeno.ui.Caster
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class GoogleCast(
    private val scope: CoroutineScope,
    // `awake` is invoked with the device as a cast starts and with null as it ends.
    private val awake: (CastDevice?) -> Unit = {},
    // `multicast` is switched on before mDNS discovery and off after it.
    private val multicast: (Boolean) -> Unit = {},
) : Caster {

    override val devices = MutableStateFlow<List<CastDevice>>(emptyList())
    override val scanning = MutableStateFlow(false)

    override fun scan() {
        if (scanning.value) return
        scanning.value = true
        scope.launch(Dispatchers.IO) {
            // Keyed by id, so a device reported twice replaces its earlier entry.
            val found = LinkedHashMap<String, CastDevice>()
            runCatching { multicast(true) }
            try {
                // The listener reports each device as it arrives, so results show
                // up live as they're found instead of after the whole wait.
                Mdns.discover(5500L) { d ->
                    synchronized(found) {
                        // The listener may run off this coroutine's thread, hence the lock around
                        // each update.
                        found[d.id] = d
                        devices.value = found.values.sortedBy { it.name.lowercase() }
                    }
                }
            } catch (_: Exception) { }
            finally {
                runCatching { multicast(false) }
                // Runs even if discovery throws, so the final list is published and scanning
                // always ends false.
                devices.value = synchronized(found) { found.values.sortedBy { it.name.lowercase() } }
                scanning.value = false
            }
        }
    }

    override suspend fun connect(d: CastDevice): CastLink =
        withContext(Dispatchers.IO) {
            val link = CastPlayer(d, scope)
            // A half-opened link is torn down before the failure is rethrown.
            try { link.open() } catch (e: Exception) { link.disconnect(); throw e }
            link
        }

    // Dropping off a device (null) clears the cast server's state before the
    // app's `awake` hook is told.
    override fun casting(d: CastDevice?) {
        if (d == null) CastServer.forget()
        // A failing hook must not break the casting state change.
        runCatching { awake(d) }
    }
}
