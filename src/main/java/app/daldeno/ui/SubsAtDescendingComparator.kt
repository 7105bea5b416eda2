/*
 * Orders map entries by their Sub's at value, largest first, ignoring the keys.
 */
package app.daldeno.ui

import app.daldeno.data.Sub

import java.util.Comparator

import kotlin.comparisons.compareValues

class SubsAtDescendingComparator<T> : Comparator<Map.Entry<*, Sub>> {
    /**
     * Passing b before a reverses the order, so an entry with at 5 sorts ahead of at 3.
     */
    override fun compare(a: Map.Entry<*, Sub>, b: Map.Entry<*, Sub>): Int =
        compareValues(b.value.at, a.value.at)
}
