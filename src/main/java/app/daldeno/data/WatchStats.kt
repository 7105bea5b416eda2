package app.daldeno.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys absent from stored data decode to empty values.
 */
@Serializable
data class WatchStats(
    // dia -> estatísticas daquele dia
    val days: Map<String, DayStats> = emptyMap(),
    // vídeo -> nome a mostrar em vez do vídeoId
    val names: Map<String, String> = emptyMap(),
    // última data em que o lembrete já foi disparado
    val remindedOn: String = "",
)
