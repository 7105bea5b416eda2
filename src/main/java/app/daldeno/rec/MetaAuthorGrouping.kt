/*
 * Exposes Meta items as a Kotlin Grouping keyed by authorId, so Grouping operations can count or
 * fold them per author.
 */
package app.daldeno.rec

import app.daldeno.data.Meta

import kotlin.collections.Grouping

internal class MetaAuthorGrouping(private val source: Iterable<Meta>) : Grouping<Meta, String> {
    override fun sourceIterator(): Iterator<Meta> = source.iterator()
    override fun keyOf(element: Meta): String = element.authorId
}
