/*
 * Maps every Video to null; the result is always absent, whatever the input.
 */
package app.daldeno.ui

import app.daldeno.engine.Video

private object WatchScreenNull1 : (Video) -> String? {
    override operator fun invoke(it: Video): String? = null
}
