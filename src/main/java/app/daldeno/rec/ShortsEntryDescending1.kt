/*
 * Orders map entries by their Double value, highest first, for ranking scored keys.
 */
package app.daldeno.rec

internal class ShortsEntryDescending1<T> : Comparator<Map.Entry<T, Double>> {
    override fun compare(a: Map.Entry<T, Double>, b: Map.Entry<T, Double>): Int = b.value.compareTo(a.value)
}
