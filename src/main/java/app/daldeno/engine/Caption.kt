package app.daldeno.engine

// Caption track: language, display name, URL and whether it's auto-generated
data class Caption(val lang: String, val name: String, val url: String, val auto: Boolean)
