package app.daldeno.data

import kotlinx.serialization.Serializable

/**
 * A snapshot of the current settings. All fields have defaults so an empty JSON still loads.
 */
@Serializable
data class Settings(
    val lang: String = "",
    val region: String = "",
    val maxHeight: Int = 1080,          // max video height on Wi-Fi (0 = max)
    val maxHeightMobileData: Int = 480, // max video height on metered/cellular (0 = max)
    val autoplay: Boolean = true,
    val captions: Boolean = false,
    val captionLang: String = "",
    val captionSize: Int = 100,
    val captionBg: Int = 75,
    val captionPos: Int = 0,
    val doubleTapSeek: Boolean = true,
    val swipeGestures: Boolean = true,
    val haptics: Boolean = true,
    val rotateFull: Boolean = true,
    val hideMusicTab: Boolean = false,
    val hideCastButton: Boolean = false,
    val hideLogo: Boolean = false,
    val speed: Float = 1f,
    val backgroundPlay: Boolean = true,
    val calm: Boolean = false,
    val dark: Int = 0,        // 0 follow phone, 1 always dark, 2 always light
    val nightTheme: Int = 2,  // theme used during scheduled night hours
    val historyOff: Boolean = false,
    val profile: String = "",
    val volume: Float = 1f,
    val audioBoost: Boolean = false,
    val welcomed: Boolean = false,
    val hideThumbs: Boolean = false,
    val hideComments: Boolean = false,
    val homeOff: Boolean = false,
    val dimWatched: Boolean = false,
    val groupDays: Int = 7,
    val learnOff: Boolean = false,
    val leaveVideo: Int = 0,    // leave-out category: 0 off, 1 active, 2 passive, 3 both
    val watchedCount: Int = 0,
    val starAsked: Boolean = false,
    val playMethod: String = "",
    val winW: Int = 0,          // desktop window width in px (0 = default)
    val winH: Int = 0,          // desktop window height in px (0 = default)
    val winMax: Boolean = false, // desktop window maximized
    val subsFeedOff: Boolean = false,
    val subsHideAll: Boolean = false,
    val subsGroup: String = "",   // channel id currently filtered to (empty = all)
    val recentSearches: List<String> = emptyList(),
    val hideShorts: Boolean = false,
    val hideRelated: Boolean = false,
    val server: String = "",
    val serverUser: String = "",
    val serverPass: String = "",
    val serverToken: String = "",
    val checkUpdates: Boolean = true,
    val textScale: Float = 1f,
    val searchGrid: Boolean = false,
    val hideBars: Boolean = false,
    val autoHideNav: Boolean = true,
    val tapToPause: Boolean = false,
    val longBuffer: Boolean = false,
    val bufferMb: Int = 0,
    val sideTab: String = "next",   // what the >> edge tab does: "next" jump to next video, "show" show queue & related
    val searchAtBottom: Boolean = false,
    val underVideo: Int = 0,   // extra content under the video: 0 off, 1 comments, 2 chat, 3 both
    val hideUnder: List<String> = emptyList(),   // categories not shown under the video
    val railCollapsed: Boolean = false,   // the expanded/wide desktop navigation bar collapsed to icons-only
    val offlineHeight: Int = 720,   // download target video height (0 = best)
    val offlineDir: String = "",   // where downloads are saved on desktop (empty = default folder)
    val audioDevice: String = "",   // selected audio output (empty = system default)
    val tvMode: Int = 0, // 0 auto, 1 force tv, 2 force phone
    val ambient: Boolean = true,
    val heatmap: Boolean = true,
    val dearrow: Boolean = true,
    val dearrowThumbs: Boolean = true,
    val showDislikes: Boolean = true,
    val sponsor: Boolean = true,
    val sponsorCats: List<String> =
        listOf("sponsor", "selfpromo", "interaction"),

    val checkedAt: Long = 0,
    val skipVersion: String = "",
    val seenVersion: String = "",
    val channelSpeed: Map<String, Float> = emptyMap(),
    val speedPerChannel: Boolean = true,
    val codec: String = "",
    val musicAudioOnly: Boolean = true,
    val lyricsAt: Int = 45,
    val breakMinutes: Int = 0,
    val dailyMinutes: Int = 0,
    val look: Int = 3, // which of the 4 menu looks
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
    val upNextSec: Int = 5,   // wait before autoplay opens the next video (0 = at once)
    val version: Int = 0,     // settings layout version; a fresh install starts at the current one
)
