/*
 * Sorts map entries with the largest value first by comparing b's value against a's.
 */
package app.daldeno.rec

internal class ShortsEntryDescending2<T> : Comparator<Map.Entry<T, Double>> {
    override fun compare(a: Map.Entry<T, Double>, b: Map.Entry<T, Double>): Int = b.value.compareTo(a.value)
}
