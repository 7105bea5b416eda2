/*
 * Always returns null for any Video, so no string is ever produced.
 */
package app.daldeno.ui

import app.daldeno.engine.Video

private object WatchScreenNull5 : (Video) -> String? {
    override operator fun invoke(it: Video): String? = null
}
