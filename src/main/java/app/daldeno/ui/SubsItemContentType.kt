/*
 * Turns a per-item content type function into an index-based lookup.
 */
package app.daldeno.ui

fun SubsItemContentType(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = items.let { list ->
    { idx -> contentType(list[idx]) }
}
