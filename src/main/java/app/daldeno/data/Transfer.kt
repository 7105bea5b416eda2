package app.daldeno.data

/**
 * 24 chars: "UC" plus 22 word chars or hyphens.
 */
val UCID = Regex("UC[\\w-]{22}")
/**
 * Unanchored, so find() also hits inside longer strings.
 */
val VID = Regex("[\\w-]{11}")
