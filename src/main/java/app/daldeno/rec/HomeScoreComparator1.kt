/*
 * Orders map entries by their Double value, highest value first.
 */
package app.daldeno.rec

private class HomeScoreComparator1 : Comparator<Map.Entry<*, Double>> { override fun compare(a: Map.Entry<*, Double>, b: Map.Entry<*, Double>): Int = b.value.compareTo(a.value) }
