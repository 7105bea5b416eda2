package app.daldeno.ui

// Orders map entries by their Long value, largest first
private class DescendingValueComparator1<T> : Comparator<T> {
    /**
     * Comparing b to a gives the descending order.
     */
    override fun compare(a: T, b: T): Int = ((b as Map.Entry<*, Long>).value).compareTo(((a as Map.Entry<*, Long>).value))
}
