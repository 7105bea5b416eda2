/*
 * Reads and writes whole UTF-8 text files through okio's system file system, and reading a missing
 * file gives null.
 */
package app.daldeno.engine

import okio.FileSystem
import okio.Path
import okio.buffer

/** Small text-file helpers. */
fun Path.readTextOrNull(): String? =
    if (!FileSystem.SYSTEM.exists(this)) null else FileSystem.SYSTEM.source(this).buffer().use { it.readUtf8() }

fun Path.writeText(text: String) {
    // Parent directories are created first so writing can open a file in a directory that does not
    // exist yet.
    parent?.let { FileSystem.SYSTEM.createDirectories(it) }
    FileSystem.SYSTEM.sink(this, mustCreate = false).buffer().use { it.writeUtf8(text) }
}
