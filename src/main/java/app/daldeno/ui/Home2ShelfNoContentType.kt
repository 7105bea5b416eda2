/*
 * A content-type function that ignores its argument and returns null for any item.
 */
package app.daldeno.ui

private object Home2ShelfNoContentType : kotlin.jvm.functions.Function1<Any?, kotlin.Nothing?> {

    override fun invoke(item: Any?) = null
}
