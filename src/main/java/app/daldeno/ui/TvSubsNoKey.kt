package app.daldeno.ui

import app.daldeno.data.Sub

// Default content type for subscription items: none
object TvSubsNoKey : kotlin.Function1<Map.Entry<String, Sub>, Any?> {
    /**
     * Null gives every subscription bubble the same content type.
     */
    override operator fun invoke(it: Map.Entry<String, Sub>) = null
}
