package app.daldeno.ui

internal class MusicResultsListKeyLambda(
    private val key: Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = (key as (Int, Any?) -> Any)(i, items[i])
}
