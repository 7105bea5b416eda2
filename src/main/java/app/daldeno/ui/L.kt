package app.daldeno.ui

// The UI language code and the brand name. Volatile so every thread sees the current values.
object L {
    /**
     * Volatile gives visibility only; read-modify-write sequences are not atomic.
     */
    @Volatile var lang = "en"
    @Volatile var brand = "DaldeNo"

    // Labels of the what's-new dialog.
    val ok get() = tr("Close")
    val releasesPage get() = tr("All releases")
    val whatsNew get() = tr("What's new")
}
