/*
 * Orders map entries by their Double value, largest value sorting first.
 */
package app.daldeno.rec

private class HomeScoreComparator2 : Comparator<Map.Entry<*, Double>> { override fun compare(a: Map.Entry<*, Double>, b: Map.Entry<*, Double>): Int = b.value.compareTo(a.value) }
