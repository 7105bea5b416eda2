/*
 * Marks a titled chapter by its startMs offset; thumb defaults to empty.
 */
package app.daldeno.engine

data class Chapter(val title: String, val startMs: Long, val thumb: String = "")
