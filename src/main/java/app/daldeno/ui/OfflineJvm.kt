/*
 * Builds an engine Format from saved stream metadata, passing the local file's URI string as its
 * second argument.
 */
package app.daldeno.ui

import app.daldeno.engine.Format
import java.io.File

/**
 * Stored init and index pairs become inclusive ranges from element 0 to element 1, and null pairs
 * stay null.
 */
internal fun format(s: SavedFile, f: File) = with(s) { Format(
    itag, f.toURI().toString(), mime, codecs, width = width, height = height, fps = fps,
    bitrate = bitrate, contentLength = size,
    initRange = init?.let { it[0]..it[1] },
    indexRange = index?.let { it[0]..it[1] },
    sampleRate = sampleRate, channels = channels,
) }
