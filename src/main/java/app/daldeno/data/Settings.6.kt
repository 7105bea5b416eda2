package app.daldeno.data

import kotlinx.serialization.Serializable

// Stored preference values, serialized as one record; every property is optional on decode.
@Serializable
data class Settings(
    val lang: String = "",
    val region: String = "",
    val maxHeight: Int = 0,
    val maxHeightMobileData: Int = 0,
    val autoplay: Boolean = false,
    val captions: Boolean = false,
    val captionLang: String = "",
    val captionSize: Int = 0,
    val captionBg: Int = 0,
    val captionPos: Int = 0,
    val doubleTapSeek: Boolean = false,
    val swipeGestures: Boolean = false,
    val haptics: Boolean = false,
    val rotateFull: Boolean = false,
    val hideMusicTab: Boolean = false,
    val hideCastButton: Boolean = false,
    val hideLogo: Boolean = false,
    val speed: Float = 1.0f,
    val backgroundPlay: Boolean = false,
    val calm: Boolean = false,
    val dark: Int = 0,
    val nightTheme: Int = 0,
    val historyOff: Boolean = false,
    val profile: String = "",
    val volume: Float = 1.0f,
    val audioBoost: Boolean = false,
    val welcomed: Boolean = false,
    val hideThumbs: Boolean = false,        // no video thumbnails
    val hideComments: Boolean = false,
    val homeOff: Boolean = false,
    val dimWatched: Boolean = false,
    val groupDays: Int = 0,
    val learnOff: Boolean = false,
    val leaveVideo: Int = 0,
    val watchedCount: Int = 0,
    val starAsked: Boolean = false,
    val playMethod: String = "",         // last-used play method
    val winW: Int = 0, val winH: Int = 0,  // remembered window size
    val winMax: Boolean = false,           // remembered window maximized state
    val subsFeedOff: Boolean = false,
    val subsHideAll: Boolean = false,
    val subsGroup: String = "none",
    val recentSearches: List<String> = emptyList(),
    val hideShorts: Boolean = false,
    val hideRelated: Boolean = false,
    val server: String = "",              // optional server URL
    val serverUser: String = "",
    val serverPass: String = "",
    val serverToken: String = "",
    val checkUpdates: Boolean = true,
    val textScale: Float = 1.0f,          // global text size
    val searchGrid: Boolean = false,      // search/channel results as a grid, not a list
    val hideBars: Boolean = false,
    val autoHideNav: Boolean = false,
    val tapToPause: Boolean = false,      // tapping the video pauses/resumes
    val longBuffer: Boolean = false,
    val bufferMb: Int = 0,                // buffer size in MB
    val sideTab: String = "none",
    val searchAtBottom: Boolean = false,  // search field at the bottom
    val underVideo: Int = 0,              // what fills the area under the video
    val hideUnder: List<String> = emptyList(),
    val railCollapsed: Boolean = false,   // side rail folded to icons
    val offlineHeight: Int = 0, val offlineDir: String = "",  // offline save quality + folder
    val audioDevice: String = "",         // preferred audio output device id
    val tvMode: Int = 0, val ambient: Boolean = false,
    val heatmap: Boolean = false,
    val dearrow: Boolean = true,
    val dearrowThumbs: Boolean = false,
    val showDislikes: Boolean = false,
    val sponsor: Boolean = true,
    val sponsorCats: List<String> = listOf("sponsor"),   // segment categories to skip
    val checkedAt: Long = 0, val skipVersion: String = "", val seenVersion: String = "",
    val channelSpeed: Map<String, Float> = emptyMap(),  // per-channel speed overrides
    val speedPerChannel: Boolean = false,               // switch for the per-channel speed overrides
    val codec: String = "vp9",            // preferred video codec
    val musicAudioOnly: Boolean = false,
    val lyricsAt: Int = 0,
    val breakMinutes: Int = 0,
    val dailyMinutes: Int = 0,
    val look: Int = 0,
    val kids: Boolean = false,
    val kidsPin: String = "",
    val kidsChannels: List<String> = emptyList(),
    val kidsMinutes: Int = 0,
    val kidsSaved: List<Boolean> = emptyList(),
    val smart: Boolean = true,
    val nearby: Boolean = false,
    val nearId: String = "",
    val nearName: String = "",
    val nearAllowed: List<String> = emptyList(),
    val autoSave: Map<String, Long> = emptyMap(),
)
