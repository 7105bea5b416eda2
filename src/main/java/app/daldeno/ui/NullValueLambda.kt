package app.daldeno.ui

/**
 * Maps every input to null; the Nothing? return narrows Any?.
 */
object NullValueLambda : (Any?) -> Any? {
    override fun invoke(obj: Any?): Nothing? {
        return null
    }
}
