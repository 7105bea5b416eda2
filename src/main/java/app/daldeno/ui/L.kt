package app.daldeno.ui

// The UI language code and the brand name. Volatile so every thread sees the current values.
object L {
    /**
     * Volatile gives visibility only; read-modify-write sequences are not atomic.
     */
    @Volatile var lang = "en"
    @Volatile var brand = "DaldeNo"
}
