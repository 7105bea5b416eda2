package app.daldeno.data

import app.daldeno.engine.Sys
import app.daldeno.engine.SysLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.KSerializer
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import java.io.IOException

// Ein in-memory-State, der auf Platte persistiert wird — debounced, atomar, crash-sicher.
//
//   • atomarer Write (Schreiben nach <name>.tmp, dann atomicMove → kein halb-geschriebenes File bei Crash)
//   • lässt sich ein File nicht lesen, wird es als <name>.broken-<ts> beiseitegelegt statt still zu verschwinden
//   • 5 Versuche mit linearem Backoff
class JsonFile<T>(
    private val file: Path,
    private val ser: KSerializer<T>,
    private val empty: T,
    scope: CoroutineScope,
) {
    private val fs get() = FileSystem.SYSTEM
    private val writing = SysLock()

    private val flow = MutableStateFlow(load() ?: empty)

    val state: StateFlow<T> = flow
    val value: T get() = flow.value

    private fun load(): T? = try {
        if (!fs.exists(file)) null
        else storeJson.decodeFromString(ser, fs.source(file).buffer().use { it.readUtf8() })
    } catch (e: Exception) {
        // Broken file für Analyse erhalten
        runCatching {
            // The broken file stays where it is. The next save replaces it with state that starts
            // from empty.
            fs.copy(file, "$file.broken-${Sys.nowMs()}".toPath())
        }
        null
    }

    private fun save(v: T) {
        writing.run {
            file.parent?.let { fs.createDirectories(it) }
            val tmp = "$file.tmp".toPath()
            val body = storeJson.encodeToString(ser, v)
            fs.sink(tmp).buffer().use { it.writeUtf8(body) }

            // Atomic Rename — falls der Prozess ins Kill läuft, bleibt entweder das alte oder das neue File,
            // nie ein korrupt-halb-geschriebenes Ziel
            try {
                fs.atomicMove(tmp, file)
            } catch (e: IOException) {
                // Fallback falls atomicMove scheitert (z.B. inter-FS-Rename)
                fs.sink(file).buffer().use { it.writeUtf8(body) }
                runCatching { fs.delete(tmp) }
            }
        }
    }

    private fun trySave(v: T): Boolean = try {
        save(v); true
    } catch (_: Exception) {
        false
    }

    init {
        // drop(1) skips the value loaded at startup, so an unchanged file is not rewritten.
        // Debounce merges changes within 400 ms into one write.
        flow.drop(1).debounce(400)
            .onEach { v ->
                repeat(5) { attempt ->
                    if (trySave(v)) return@onEach
                    // After the fifth failure this value is dropped, and only a later change
                    // triggers another save.
                    delay(300L * (attempt + 1)) // 300, 600, 900, 1200, 1500 ms → max 4.5 s
                }
            }
            .launchIn(scope)
    }

    // Atomares Mutate (Compare-and-Set); gespeichert wird debounced
    fun update(f: (T) -> T) {
        while (true) {
            val prev = flow.value
            // f can run several times when writers race, so it must have no side effects.
            if (flow.compareAndSet(prev, f(prev))) return
        }
    }

    /**
     * This skips the debounce. A pending debounced save may still write the same value afterwards.
     */
    fun flushNow() {
        trySave(flow.value)
    }

    // Schreibt einen Snapshot des aktuellen State nach to.
    fun copyTo(to: Path) {
        val body = storeJson.encodeToString(ser, flow.value)
        to.parent?.let { fs.createDirectories(it) }
        fs.sink(to).buffer().use { it.writeUtf8(body) }
    }

    // Überschreibt den State komplett. Lädt Content und triggert save.
    fun takeFrom(from: Path) {
        val incoming = try {
            if (fs.exists(from)) {
                val body = fs.source(from).buffer().use { it.readUtf8() }
                storeJson.decodeFromString(ser, body)
            } else empty
        } catch (_: Exception) {
            empty
        }
        // A missing or unreadable source resets the state to empty.
        flow.value = incoming
        trySave(flow.value)
    }
}
