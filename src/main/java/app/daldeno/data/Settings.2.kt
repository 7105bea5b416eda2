package app.daldeno.data

import kotlinx.serialization.Serializable

@Serializable
class Settings(
    val lang: String = "",
    val region: String = "",
    val maxHeight: Int = 1080,       // preferred quality cap
    val maxHeightMobileData: Int = 480,
    val autoplay: Boolean = true,
    val captions: Boolean = false,
    val captionLang: String = "",
    val captionSize: Int = 100,          // percent
    val captionBg: Int = 75,             // background opacity 0-100
    val captionPos: Int = 0,
    val doubleTapSeek: Boolean = true,   // double-tap the sides to seek
    val swipeGestures: Boolean = true,   // brightness/volume/speed swipes
    val haptics: Boolean = true,         // vibrate feedback (the Haptics toggle)
    val rotateFull: Boolean = true,      // rotate the phone for a bigger player (on by default)
    val hideMusicTab: Boolean = false,
    val hideCastButton: Boolean = false,
    val hideLogo: Boolean = false,
    val speed: Float = 1f,
    val backgroundPlay: Boolean = true,
    val calm: Boolean = false,           // hide numbers/non-essentials — a calmer experience
    val dark: Int = 0,                   // 0 auto / 1 light / 2 dark
    val nightTheme: Int = 2,             // which look to switch to at night
    val historyOff: Boolean = false,
    val profile: String = "",            // active profile ("" = main)
    val volume: Float = 1f,           // playback volume multiplier
    val audioBoost: Boolean = false,  // auto loudness normalization
    val welcomed: Boolean = false,
    val hideThumbs: Boolean = false,
    val hideComments: Boolean = false,
    val homeOff: Boolean = false,
    val dimWatched: Boolean = false,       // fade videos you've already watched — easy to spot what's new
    val groupDays: Int = 7,
    val learnOff: Boolean = false,
    val leaveVideo: Int = 0,             // 0 stop / 1 keep playing (audio) in the mini player
    val watchedCount: Int = 0,           // finished videos
    val starAsked: Boolean = false,
    val playMethod: String = "",       // "" (auto), "HLS", "PROGRESSIVE"
    val winW: Int = 0,                 // desktop main-window size, 0=default
    val winH: Int = 0,
    val winMax: Boolean = false,       // desktop main window maximized
    val subsFeedOff: Boolean = false,              // hide the "Subscriptions" group on the Library page
    val subsHideAll: Boolean = false,              // unsubscribed from every channel
    val subsGroup: String = "",                     // subscriptions sort: "" Recent / "channel" Channel / "channel_desc" Channel Z-A
    val recentSearches: List<String> = emptyList(),
    val hideShorts: Boolean = false,               // hide the Shorts row on the home feed
    val hideRelated: Boolean = false,              // hide "Up next" on a video
    val server: String = "",                     // InnerTube server URL
    val serverUser: String = "",                 // server account username
    val serverPass: String = "",                 // server account password
    val serverToken: String = "",
    val checkUpdates: Boolean = true,          // check for a new version in the background (on by default)
    val textScale: Float = 1f,                   // app text size multiplier
    val searchGrid: Boolean = false,             // show search results as a page like the Library, not one scrolling list
    val hideBars: Boolean = false,               // hide the bottom nav + the in-player buttons
    val autoHideNav: Boolean = true,             // hide the bottom nav when scrolling a list down, show again going up (on by default)
    val tapToPause: Boolean = false,             // tap the video itself to pause/play (off by default)
    val longBuffer: Boolean = false,             // buffer much further ahead so long videos don't stall
    val bufferMb: Int = 0,                       // max RAM for the player buffer, MB: 0 = auto
    val sideTab: String = "next",                // panel beside the side player: "next" = Up next, "comments"
    val searchAtBottom: Boolean = false,         // move the add-tab (+) search field to the bottom bar
    val underVideo: Int = 0,                     // 1 = show the channel page's tabs below the video panel
    val hideUnder: List<String> = emptyList(),    // channel-page tabs to hide from the "under video" grid
    val railCollapsed: Boolean = false,             // collapsed the "More" overflow tabs into a single «...» button in the rail
    val offlineHeight: Int = 720,                // video quality for new downloads
    val offlineDir: String = "",                 // download folder path ("" = app default)
    val audioDevice: String = "",                // desktop player's output device id ("" = system default)
    val tvMode: Int = 0,                         // 1 = always use the big display layout; 2 = always use the normal layout; 0 = auto-detect a TV
    val ambient: Boolean = true,                 // ambient glow color around the video (on by default)
    val heatmap: Boolean = true,                 // show the most-replayed graph on the video seek bar
    val dearrow: Boolean = true,                 // use community-suggested titles (DeArrow) instead of the creator's
    val dearrowThumbs: Boolean = true,           // also swap in community-suggested thumbnails (off = only the titles)
    val showDislikes: Boolean = true,            // show the dislike count next to the like; off = hide it
    val sponsor: Boolean = true,                 // SponsorBlock: auto-skip sponsor segments (on by default)
    val sponsorCats: List<String> = listOf("sponsor", "selfpromo", "interaction"),  // which segment types to skip
    val checkedAt: Long = 0L,                    // last automatic update check (ms)
    val skipVersion: String = "",                // a release tag the user dismissed
    val seenVersion: String = "",                // the last version whose "what's new" was shown
    val channelSpeed: Map<String, Float> = emptyMap(), // per-channel remembered playback speed
    val speedPerChannel: Boolean = true,              // apply each channel's remembered speed when you watch it
    val codec: String = "",                           // preferred video codec: "" auto / "VP9" / "AV1"
    val musicAudioOnly: Boolean = true,              // audio-only for music videos (on by default)
    val lyricsAt: Int = 45,                          // how far down the page the lyrics panel sits — % of the way down
    val breakMinutes: Int = 0,                       // take a break after this many minutes of watching (0 = off)
    val dailyMinutes: Int = 0,                       // daily watch-time limit in minutes (0 = off)
    val look: Int = 3,                               // UI look
    val kids: Boolean = false,                       // kids (supervised) mode
    val kidsPin: String = "",                        // PIN required to leave supervised mode ("" = no PIN)
    val kidsChannels: List<String> = emptyList(),    // the channels the child is allowed
    val kidsMinutes: Int = 0,                        // supervised daily minutes (0 = off)
    val kidsSaved: List<Boolean> = emptyList(),
    val smart: Boolean = true,                          // smart queue: one final gatekeeping pass on "Up Next"
    val nearby: Boolean = false,                     // share your library over the local network (off by default)
    val nearId: String = "",                         // this device's anonymous id for Nearby
    val nearName: String = "",                       // this device's display name for Nearby ("" = use the device model)
    val nearAllowed: List<String> = emptyList(),     // device ids you've allowed
    val autoSave: Map<String, Long> = emptyMap(),    // subscriptions you auto-download: channelId → the newest video already seen
)
