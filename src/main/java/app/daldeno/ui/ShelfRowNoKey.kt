/*
 * Maps every Item to null and ignores its contents, through one shared instance.
 */
package app.daldeno.ui

import app.daldeno.engine.Item

private object ShelfRowNoKey : Function1<Item, Nothing?> {
    override fun invoke(item: Item): Nothing? = null
}
