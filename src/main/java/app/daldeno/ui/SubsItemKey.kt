/*
 * Turns a per-item key function into an index-based key lookup.
 */
package app.daldeno.ui

fun SubsItemKey(key: (Any?) -> Any, items: List<Any?>): (Int) -> Any = items.let { list ->
    { idx -> key(list[idx]) }
}
