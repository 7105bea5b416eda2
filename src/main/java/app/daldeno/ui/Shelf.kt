package app.daldeno.ui

import app.daldeno.engine.Video

// Ana sayfada başlıklı bir video rafı.
internal data class Shelf(val key: String, val title: String, val videos: List<Video>)
