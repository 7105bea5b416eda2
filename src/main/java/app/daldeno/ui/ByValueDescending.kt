/*
 * Orders map entries by Double value, largest first, via swapped compareValues arguments.
 */
package app.daldeno.ui

class ByValueDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(
            (b as Map.Entry<*, *>).value as Double?,
            (a as Map.Entry<*, *>).value as Double?,
        )
    }
}
