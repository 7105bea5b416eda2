package app.daldeno.ui

/** The fixed tabs followed by one per top topic. */
val TABS = listOf(Screen.Home, Screen.Shorts, Screen.Subs, Screen.Library, Screen.Music) +
    TOP_TOPICS.map { Screen.Topic(it) }
