/*
 * Orders map entries alphabetically by their Sub's name, ignoring case and the keys.
 */
package app.daldeno.ui

import app.daldeno.data.Sub

import java.util.Comparator

import kotlin.comparisons.compareValues

class SubsNameComparator<T> : Comparator<Map.Entry<*, Sub>> {
    /**
     * Lowercasing both names first makes "beta" and "Beta" compare equal.
     */
    override fun compare(a: Map.Entry<*, Sub>, b: Map.Entry<*, Sub>): Int =
        compareValues(a.value.name.lowercase(), b.value.name.lowercase())
}
