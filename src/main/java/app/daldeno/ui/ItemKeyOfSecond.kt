/*
 * Maps a list index to the string key of that saved video.
 */
package app.daldeno.ui

private class ItemKeyOfSecond(
    private val key: (SavedVideo) -> String,
    private val items: List<SavedVideo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
