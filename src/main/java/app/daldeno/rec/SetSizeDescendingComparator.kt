/*
 * Orders map entries by set size, largest first; equal sizes compare equal.
 */
package app.daldeno.rec

private class SetSizeDescendingComparator : Comparator<Map.Entry<*, Set<*>>> { override fun compare(a: Map.Entry<*, Set<*>>, b: Map.Entry<*, Set<*>>): Int = b.value.size.compareTo(a.value.size) }
