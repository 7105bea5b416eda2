/*
 * Sorts map entries descending by Double value by swapping the comparison order.
 */
package app.daldeno.rec

private class HomeScoreComparator3 : Comparator<Map.Entry<*, Double>> { override fun compare(a: Map.Entry<*, Double>, b: Map.Entry<*, Double>): Int = b.value.compareTo(a.value) }
