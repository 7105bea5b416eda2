/*
 * Searches the keyword in "kw" mode, repeating it as the third argument.
 */
package app.daldeno.rec

internal suspend fun Recommender.kwPoolSearch(kw: String) = search(kw, "kw", kw, false)
