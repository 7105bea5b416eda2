package app.daldeno.rec

/** Descending order by the score in a (score, payload) pair. */
internal class PairFirstDescending<T> : Comparator<Pair<Double, T>> {
    /**
     * Arguments are swapped for descending order; NaN scores therefore sort first.
     */
    override fun compare(a: Pair<Double, T>, b: Pair<Double, T>): Int = b.first.compareTo(a.first)
}
