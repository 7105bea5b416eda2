package app.daldeno.ui

/** One entry: icon + primary label + secondary line. */
internal class Cat(val key: String, val icon: Symbol, val title: String, val sub: String)

/** The settings categories, in the order the settings list shows them. */
internal val CATS = listOf(
    Cat("display", Sym.tune, "Display & theme", "Theme, text size, tabs"),
    Cat("language", Sym.language, "Language & region", "The app's language, the region of videos"),
    Cat("player", Sym.playCircle, "Player & playback", "Speed, autoplay, captions, background play"),
    Cat("video", Sym.highQuality, "Video", "Resolution, mobile data, video codec"),
    Cat("music", Sym.music, "Music", "Sound only, lyrics"),
    Cat("feeds", Sym.subscriptions, "Feeds & focus", "Home, Shorts, thumbnails, what's under the video"),
    Cat("integrations", Sym.public, "Integrations", "SponsorBlock, DeArrow, dislikes"),
    Cat("wellbeing", Sym.watchLater, "Wellbeing", "Watch time and break reminders"),
    Cat("data", Sym.history, "Your data", "History, import and export, DaldeNo server"),
    Cat("about", Sym.account, "About", "Version, updates, source code"),
)

/** The translated title of the category [key]; the key itself when there is no such category. */
internal fun catTitle(key: String): String = CATS.firstOrNull { it.key == key }?.title?.let { tr(it) } ?: key

/** The icon of the category [key]. */
internal fun catIcon(key: String): Symbol = CATS.firstOrNull { it.key == key }?.icon ?: Sym.settings

/** The title of a settings page, by its key. */
internal fun catTitleOf(key: String): String = catTitle(key)
