package app.daldeno.engine

// A link span over a plain string: chars [start, end) carry [url].
data class TextLink(val start: Int, val end: Int, val url: String)
