/*
 * Defines the closed set of navigation destinations. Screens without arguments are singleton data
 * objects, and screens with arguments are data classes, so equality compares their fields and a
 * `when` over Screen must cover every case.
 */
package app.daldeno.ui

/**
 * Navigation destinations; argument-carrying screens hold their arguments
 * as named fields.
 */
sealed interface Screen {
    // ── Main bar ─────────────────────────────────────────────────────────
    data object Home    : Screen
    data object Shorts  : Screen
    data object Subs    : Screen
    data object Library : Screen
    /**
     * Topic carries only a key, so two Topic values with equal keys are equal destinations.
     */
    data class  Topic(val key: String) : Screen

    // ── Subscription editors ─────────────────────────────────────────────
    data object ManageSubs : Screen
    data object Learned    : Screen

    // ── Music ────────────────────────────────────────────────────────────
    data object Music : Screen
    /**
     * The name defaults to empty, so an Artist can be built from its id alone. Because name takes
     * part in equality, Artist("a") and Artist("a", "X") are different values.
     */
    data class  Artist(val id: String, val name: String = "") : Screen
    data class  Album(val id: String, val title: String = "") : Screen
    data class  Playlist(val id: String, val title: String = "") : Screen
    data class  Local(val key: String) : Screen

    // ── Player ───────────────────────────────────────────────────────────
    data class  Watch(val id: String) : Screen
    /**
     * NowPlaying carries no id, unlike Watch.
     */
    data object NowPlaying : Screen

    // ── Channel page ─────────────────────────────────────────────────────
    data class  Channel(val id: String, val name: String = "") : Screen

    // ── Downloads ────────────────────────────────────────────────────────
    data object Downloads : Screen

    // ── Search ───────────────────────────────────────────────────────────
    data class  Search(val query: String = "") : Screen

    // ── History + Stats ──────────────────────────────────────────────────
    data object History : Screen
    data object Stats   : Screen

    // ── Settings: main page + one page per key ───────────────────────────
    data object Settings : Screen
    /**
     * One data class serves every settings page, and its key selects which page it is.
     */
    data class  SettingsPage(val key: String) : Screen
}
