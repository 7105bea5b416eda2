package app.daldeno.rec

import app.daldeno.engine.Video

/**
 * Module-internal; equality and hashing compare v, src and tag.
 */
internal data class Cand(val v: Video, val src: String, val tag: String? = null)
