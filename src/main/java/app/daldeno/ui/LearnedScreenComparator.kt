/*
 * Orders map entries by their Double value, largest first.
 */
package app.daldeno.ui

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class LearnedScreenComparator<T> : Comparator<Map.Entry<*, Double>> {
    /**
     * Swapping a and b reverses natural order, so 0.9 sorts before 0.4.
     */
    override fun compare(a: Map.Entry<*, Double>, b: Map.Entry<*, Double>): Int = compareValues(b.value, a.value)
}
