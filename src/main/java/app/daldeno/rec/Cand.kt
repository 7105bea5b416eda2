package app.daldeno.rec

import app.daldeno.engine.Video

/**
 * File-private; equality and hashing compare v, src and tag.
 */
private data class Cand(val v: Video, val src: String, val tag: String? = null)
