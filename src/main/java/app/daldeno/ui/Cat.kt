package app.daldeno.ui

/** One entry: icon + primary label + secondary line. */
internal class Cat(val key: String, val icon: Symbol, val title: String, val sub: String)
