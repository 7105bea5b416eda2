package app.daldeno.data

import kotlinx.serialization.Serializable

/**
 * The app's saved preferences.
 */
@Serializable
data class Settings(
    val lang: String = "en",
    val region: String = "US",
    val maxHeight: Int = 1080,
    val maxHeightMobileData: Int = 480,
    val autoplay: Boolean = true,
    val captions: Boolean = false,
    val captionLang: String = "",
    val captionSize: Int = 0,            // SubStyle.SIZES — small/auto/large/larger
    val captionBg: Int = 0,              // SubStyle.BGS — clear/dim/dark/solid
    val captionPos: Int = 1,             // CaptionPos — top/middle/bottom
    val doubleTapSeek: Boolean = true,
    val swipeGestures: Boolean = true,
    val haptics: Boolean = true,
    val rotateFull: Boolean = true,
    val hideMusicTab: Boolean = false,
    val hideCastButton: Boolean = false,
    val hideLogo: Boolean = false,
    val speed: Float = 1f,
    val backgroundPlay: Boolean = false,
    val calm: Boolean = false,
    val dark: Int = 0,                   // Dark.OFF/ON/SYSTEM_APP/SYSTEM
    val nightTheme: Int = 0,             // Night.OFF/ON/AUTO
    val historyOff: Boolean = false,
    val profile: String = "Main",
    val volume: Float = 1f,
    val audioBoost: Boolean = false,
    val welcomed: Boolean = false,
    val hideThumbs: Boolean = false,
    val hideComments: Boolean = false,
    val homeOff: Boolean = false,
    val dimWatched: Boolean = false,
    val groupDays: Int = 0,
    val learnOff: Boolean = false,
    val leaveVideo: Int = 0,
    val watchedCount: Int = 0,
    val starAsked: Boolean = false,
    val playMethod: String = "good",     // automatic/good/low/battery
    val winW: Int = 1200, val winH: Int = 780, val winMax: Boolean = false,
    val subsFeedOff: Boolean = false,
    val subsHideAll: Boolean = false,
    val subsGroup: String = "",
    val recentSearches: List<String> = emptyList(),
    val hideShorts: Boolean = true,
    val hideRelated: Boolean = false,
    val server: String = "",
    val serverUser: String = "",
    val serverPass: String = "",
    val serverToken: String = "",
    val checkUpdates: Boolean = true,
    /** Font size: 100%, 110%, 120% … */
    val textScale: Float = 1f,
    val searchGrid: Boolean = false,
    val hideBars: Boolean = false,
    val autoHideNav: Boolean = false,
    val tapToPause: Boolean = true,
    val longBuffer: Boolean = false,
    val bufferMb: Int = 40,
    val sideTab: String = "home",
    val searchAtBottom: Boolean = false,
    val underVideo: Int = 0,
    val hideUnder: List<String> = emptyList(),
    val railCollapsed: Boolean = false,
    val offlineHeight: Int = 1080,
    val offlineDir: String = "",
    val audioDevice: String = "",
    /** Put the UI in TV mode: 0 off, 1 on, 2 follow the system. */
    val tvMode: Int = 0,
    val ambient: Boolean = false,
    /** Draw the Most replayed chart over the seek bar. */
    val heatmap: Boolean = false,
    /** Use community crowd-sourced titles for videos. */
    val dearrow: Boolean = false,
    val dearrowThumbs: Boolean = false,
    /** Fetch the like/dislike ratio (Return YouTube Dislike). */
    val showDislikes: Boolean = false,
    /** SponsorBlock: skip sponsor segments. */
    val sponsor: Boolean = false,
    /** Which segment types to act on. */
    val sponsorCats: List<String> =
        listOf("sponsor", "selfpromo", "interaction"),
    /** When updates were last checked. */
    val checkedAt: Long = 0,
    /** Release tag the user asked not to be told about again. */
    val skipVersion: String = "",
    /** The last release tag this install notified about. */
    val seenVersion: String = "",
    /** Remembered playback speed per channel id. */
    val channelSpeed: Map<String, Float> = emptyMap(),
    val speedPerChannel: Boolean = false,
    val codec: String = "",   // "" automatic (AV1 on fast cores) · "AV1" · "H.264"
    /** In music mode, fetch the audio-only stream so the video doesn't
     *  decode at all. */
    val musicAudioOnly: Boolean = false,
    val lyricsAt: Int = 0,   // 0 off · 1 timed lyrics over background
    val breakMinutes: Int = 0,   // 0 off · 25 / 50 / 90 / 180
    /** Daily watch limit in minutes. 0 off. */
    val dailyMinutes: Int = 0,
    /** Make the whole app match the video you're watching, by pulling the
     *  thumbnail's colors. */
    val look: Int = 0,
    val kids: Boolean = false,
    val kidsPin: String = "",
    val kidsChannels: List<String> = emptyList(),
    /** Daily limit for kids mode in minutes. 0 means no limit. */
    val kidsMinutes: Int = 0,
    /** Which of the six tabs stay. */
    val kidsSaved: List<Boolean> = listOf(true, true, true, false, false, false),
    val smart: Boolean = false,
    /** Nearby: share playback with devices signed into the same account,
     *  discovered on the network. */
    val nearby: Boolean = true,
    /** This device's identity. */
    val nearId: String = "",
    val nearName: String = "",
    /** Devices allowed to drive this one. */
    val nearAllowed: List<String> = emptyList(),
    /** Auto-save offline copies, keyed by channel id. */
    val autoSave: Map<String, Long> = emptyMap(),
)
