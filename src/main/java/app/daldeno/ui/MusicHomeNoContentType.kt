package app.daldeno.ui

/** Лямбда по умолчанию для чипа: всегда null. */
    internal val MusicHomeNoContentType: (String) -> Any? = { null }
