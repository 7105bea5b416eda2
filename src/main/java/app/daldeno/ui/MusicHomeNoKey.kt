package app.daldeno.ui

/** Лямбда по умолчанию для чипа: всегда null. */
    private val MusicHomeNoKey: (String) -> Any? = { null }
