/*
 * Holds two Long times, a text and a gap flag, all read-only.
 */
package app.daldeno.ui

class Row(val ms: Long, val end: Long, val text: String, val gap: Boolean)
