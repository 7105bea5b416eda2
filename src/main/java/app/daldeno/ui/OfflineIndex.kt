package app.daldeno.ui

import kotlinx.serialization.Serializable

// ── Offline playback ────────────────────────────────────────────────────────

@Serializable
data class OfflineIndex(val items: Map<String, SavedVideo> = emptyMap())
