/*
 * A key selector that ignores its argument and always returns null.
 */
package app.daldeno.ui

private val NoItemKey: (Any?) -> Any? = { null }
