/*
 * Connects this app to nearby devices through the platform's optional Nearby transport. sync
 * starts the transport with this device's persisted id, name and kind, then announces the current
 * non-music video and player position every 2.5 seconds until it is switched off. Incoming
 * messages are string maps keyed by "c". Senders missing from the allowed list wait in asking and
 * pending until answer decides, while allowed senders go straight to obey. send, sendVideo and
 * takeOver build messages in the same format for the other direction.
 */
package app.daldeno.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.daldeno.engine.Video
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// Finds other devices nearby, announces what is playing here and exchanges playback commands with them.
class NearbyHub(private val app: AppState) {

    private val net: Nearby? get() = app.platform.nearby
    val available: Boolean get() = net != null
    /**
     * Without a transport this returns an always-empty flow, so callers can collect it
     * unconditionally.
     */
    val devices: StateFlow<List<NearDevice>> get() = net?.devices ?: _none

    private val _none = MutableStateFlow<List<NearDevice>>(emptyList())

    private var running = false
    private var job: Job? = null

    /**
     * Makes 12 random hex characters on the first call and saves them in settings, so later calls
     * return the same id.
     */
    fun myId(): String {
        val s = app.store.settings.value
        if (s.nearId.isNotEmpty()) return s.nearId
        return List(12) { "0123456789abcdef"[Random.nextInt(16)] }.joinToString("").also { id ->
            app.store.settings.update { it.copy(nearId = id) }
        }
    }

    fun kind(): String = when {
        app.platform.tv -> "tv"
        app.platform.name == "desktop" -> "pc"
        app.platform.name == "ios" -> "tablet"
        else -> "phone"
    }

    fun myName(): String {
        val s = app.store.settings.value
        if (s.nearName.isNotEmpty()) return s.nearName
        val tag = when (kind()) { "tv" -> "TV"; "pc" -> "PC"; "tablet" -> "iPad"; else -> "Phone" }
        // Builds the default name from the device tag and the first four id characters, e.g. "PC ·
        // 3F9A".
        return "$tag · ${myId().take(4).uppercase()}"
    }

    // Starts or stops the transport and the periodic announcement of the current playback.
    fun sync(on: Boolean) {
        val n = net ?: return
        // Repeated calls with the current state do nothing, so the transport is never started
        // twice.
        if (on == running) return
        running = on
        if (!on) { job?.cancel(); n.stop(); return }
        n.start(myId(), myName(), kind()) { fromId, fromName, msg -> app.scope.launch { received(fromId, fromName, msg) } }
        job = app.scope.launch {
            while (true) {
                val v = app.playback.video
                // Music mode and an empty player both announce null.
                val now: NearNow? = if (v == null || app.playback.music) null else {
                    val st = app.player.state.value
                    NearNow(v.id, v.title, v.author, st.positionMs, st.durationMs, st.playing)
                }
                n.announce(now)
                delay(2500)
            }
        }
    }

    // Incoming commands. Unknown senders are asked about first; approved ones are remembered.
    var asking: Pair<String, String>? by mutableStateOf(null) // id → name
    /**
     * Holds only the latest message from an unapproved sender, so a newer one replaces it.
     */
    private var pending: Map<String, String>? = null

    private fun received(fromId: String, fromName: String, msg: Map<String, String>) {
        if (fromId !in app.store.settings.value.nearAllowed) {
            pending = msg; asking = fromId to fromName; return
        }
        obey(msg)
    }

    fun answer(allow: Boolean) {
        val who = asking?.first ?: return
        asking = null
        val msg = pending; pending = null
        if (allow) {
            // distinct keeps an approved id listed once.
            app.store.settings.update { it.copy(nearAllowed = (it.nearAllowed + who).distinct()) }
            msg?.let { obey(it) }
        }
    }

    private fun obey(m: Map<String, String>) {
        val p = app.player
        // A message without "c" is dropped, and unknown commands do nothing.
        when (m["c"] ?: return) {
            "play" -> p.play()
            "pause" -> p.pause()
            "toggle" -> if (p.state.value.playing) p.pause() else p.play()
            "seek" -> m["vp"]?.toLongOrNull()?.let { p.seekTo(it.coerceAtLeast(0)) }
            "next" -> app.playback.skipNext()
            "open" -> {
                val id = m["v"] ?: return
                if (!app.kidsAllow(m["ch"] ?: "")) return
                // "vp" is in milliseconds while open takes seconds, e.g. 95500 becomes 95.
                app.playback.open(Video(id, m["vt"] ?: "", m["va"] ?: "", channelId = m["ch"] ?: ""), startSec = (m["vp"]?.toLongOrNull() ?: 0) / 1000)
                app.go(Screen.Watch(id))
            }
        }
    }

    fun send(to: NearDevice, c: String, extra: Map<String, String> = emptyMap()) {
        net?.send(to, mapOf("c" to c) + extra)
    }

    fun sendVideo(to: NearDevice, v: Video, posMs: Long) {
        send(to, "open", mapOf("v" to v.id, "vt" to v.title, "va" to v.author, "ch" to v.channelId, "vp" to posMs.toString()))
        app.player.pause()
        app.toast(tr("Sent to {d}").replace("{d}", to.name))
    }

    // Pauses the other device and continues its video here.
    fun takeOver(d: NearDevice) {
        // Works only when the other device currently reports a video.
        val n = d.now ?: return
        send(d, "pause")
        app.playback.open(Video(n.id, n.title, n.author), startSec = n.posMs / 1000)
        app.go(Screen.Watch(n.id))
    }
}
