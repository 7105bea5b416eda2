package app.daldeno.ui

/** Default content type of the lazy list items: always null. */
object LearnedNullContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null content type, whatever it holds.
     */
    override operator fun invoke(contentItem: Any?): Nothing? = null
}
