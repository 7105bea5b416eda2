package app.daldeno.data

import kotlinx.serialization.Serializable

@Serializable
class Settings(
    val lang: String = "",
    val region: String = "", // content region
    val maxHeight: Int = 1080, // max video resolution to play
    val maxHeightMobileData: Int = 480,
    val autoplay: Boolean = true, // continue to the next video automatically
    val captions: Boolean = false, // subtitles on by default
    val captionLang: String = "", // subtitle language
    // appearance of the on-video captions: size, background and position
    val captionSize: Int = 100,
    val captionBg: Int = 75,
    val captionPos: Int = 0,
    val doubleTapSeek: Boolean = true,
    val swipeGestures: Boolean = true, // swipe gestures in the player
    // haptic feedback
    val haptics: Boolean = true,
    val rotateFull: Boolean = true,
    val hideMusicTab: Boolean = false, // hide the Music tab
    val hideCastButton: Boolean = false, // hide the cast button
    val hideLogo: Boolean = false, // hide the app logo
    val speed: Float = 1.0f, // default video playback speed
    val backgroundPlay: Boolean = true, // keep playing in the background
    // calm mode
    val calm: Boolean = false,
    val dark: Int = 0, // theme mode
    // how dark the dark theme runs
    val nightTheme: Int = 2,
    val historyOff: Boolean = false, // stop saving watch history
    val profile: String = "",
    val volume: Float = 1.0f, // remembered volume
    val audioBoost: Boolean = false, // boost volume past the normal maximum
    val welcomed: Boolean = false, // seen the first-run welcome
    val hideThumbs: Boolean = false, // hide thumbnails
    val hideComments: Boolean = false, // hide the comments section everywhere
    val homeOff: Boolean = false, // turn the home feed off
    val dimWatched: Boolean = false, // fade videos you have already watched
    val groupDays: Int = 7, // grouping span in days
    val learnOff: Boolean = false, // stop learning what you watch
    val leaveVideo: Int = 0, // what happens on leaving a video
    val watchedCount: Int = 0, // videos watched
    val starAsked: Boolean = false, // whether the star has been asked for yet
    val playMethod: String = "", // stream strategy
    val winW: Int = 0, val winH: Int = 0, val winMax: Boolean = false, // saved window size and state
    val subsFeedOff: Boolean = false,
    val subsHideAll: Boolean = false,
    val subsGroup: String = "",
    val recentSearches: List<String> = emptyList(), // recent searches
    val hideShorts: Boolean = false, // hide Shorts
    val hideRelated: Boolean = false, // hide related videos
    val server: String = "", // base URL of a self-hosted server
    val serverUser: String = "", // login for the server
    val serverPass: String = "",
    val serverToken: String = "", // the server's account token
    val checkUpdates: Boolean = true, // check for a new version
    // the app's own text size, as a multiplier
    val textScale: Float = 1.0f,
    val searchGrid: Boolean = false, // show search results as a grid
    val hideBars: Boolean = false, // hide the tab and top bars
    val autoHideNav: Boolean = true, // hide the navigation bar automatically
    val tapToPause: Boolean = false, // tap the video to pause
    val longBuffer: Boolean = false, // keep a longer buffer
    val bufferMb: Int = 0, // buffer size in megabytes
    val sideTab: String = "next", // which side tab the player shows
    val searchAtBottom: Boolean = false, // keep the search field at the bottom of the screen
    val underVideo: Int = 0, // layout below the video
    val hideUnder: List<String> = emptyList(), // blocks to leave out below the video
    val railCollapsed: Boolean = false, // side rail collapsed
    val offlineHeight: Int = 720, // download quality
    val offlineDir: String = "", // download folder
    val audioDevice: String = "", // playback output device
    // how Android TV lays out pages
    val tvMode: Int = 0,
    // glow the edges of the player to match the video
    val ambient: Boolean = true,
    // draw the most-replayed graph above the progress bar
    val heatmap: Boolean = true,
    // use DeArrow's community replacement titles
    val dearrow: Boolean = true,
    // use DeArrow's thumbnails too
    val dearrowThumbs: Boolean = true,
    // show dislikes
    val showDislikes: Boolean = true,
    // skip segments with SponsorBlock
    val sponsor: Boolean = true,
    // which SponsorBlock categories to act on
    val sponsorCats: List<String> = listOf("sponsor", "selfpromo", "interaction"),
    val checkedAt: Long = 0, // last update check
    val skipVersion: String = "", // a version the user dismissed
    val seenVersion: String = "", // a version the user has already been shown
    val channelSpeed: Map<String, Float> = emptyMap(), // per-channel playback speed
    val speedPerChannel: Boolean = true, // remember and apply a speed for each channel
    // preferred video codec
    val codec: String = "",
    val musicAudioOnly: Boolean = true, // play music videos as audio only
    val lyricsAt: Int = 45,
    // break reminder and daily limit, in minutes
    val breakMinutes: Int = 0, val dailyMinutes: Int = 0,
    val look: Int = 3, // chosen look
    val kids: Boolean = false, // kids mode
    val kidsPin: String = "", // PIN to leave kids mode
    val kidsChannels: List<String> = emptyList(), // channels allowed in kids mode
    val kidsMinutes: Int = 0, // time limit in kids mode
    val kidsSaved: List<Boolean> = emptyList(),
    val smart: Boolean = true, // smart features
    val nearby: Boolean = false, // share with nearby devices
    val nearId: String = "", // this device's id for nearby sharing
    val nearName: String = "", // name shown to nearby devices
    val nearAllowed: List<String> = emptyList(), // trusted nearby senders
    val autoSave: Map<String, Long> = emptyMap(), // kept feeds with when they were last checked
)
