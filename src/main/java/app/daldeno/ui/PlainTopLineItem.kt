/*
 * Builds a lazy-list row for label-to-count entries, drawn by TopLine in teal with a no-op click
 * and scaled against top's first value.
 */
package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private fun PlainTopLineItem(
    items: List<Any?>,
    top: List<Any?>
): @Composable LazyItemScope.(Int) -> Unit = { i ->
        val (label, n) = items[i] as Map.Entry<String, Long>
        TopLine(label, n, (top.first() as Map.Entry<*, *>).value as Long, teal, NoOpAction)
}
