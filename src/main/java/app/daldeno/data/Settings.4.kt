package app.daldeno.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each one as optional: data saved
 * before a field existed still decodes, and the missing field takes its default. Because of this,
 * a new setting needs a default value. Renaming a property changes its serial name, so a saved
 * value under the old name is not read back and the field falls back to its default. Removing a
 * property leaves its key in stored data, and a Json decoder not set to ignore unknown keys will
 * then reject that data. Unless encodeDefaults is turned on, values equal to their defaults are
 * left out when encoding, so changing a default also changes the value seen by users who never
 * touched that setting. Many fields use 0 or null to mean off, auto or system, so those values
 * must stay outside the range of real choices. Because this is a data class, equality compares
 * every field, and updates go through copy() with the changed fields named.
 */
@Serializable
data class Settings(
    // instance
    val lang: String? = null,          // null = system
    val region: String? = null,
    // playback defaults
    val maxHeight: Int = 0,            // 0 = Auto ; else cap (e.g. 1080)
    val maxHeightMobileData: Int = 0,  // 0 = same as maxHeight ; else separate cap
                                       // used while on mobile data.
    val autoplay: Boolean = false,
    val captions: Boolean = false,
    val captionLang: String? = null,
    val captionSize: Int = 1,          // 0 small .. 3 xlarge
    val captionBg: Int = 1,            // 0 none .. 3 light-on-dark
    val captionPos: Int = 0,           // 0 bottom / 1 top / 2 lift to avoid controls
    // gestures
    val doubleTapSeek: Boolean = true, // double-tap to skip
    val swipeGestures: Boolean = true, // swipe gestures on the player
    val haptics: Boolean = true,       // a subtle tick on double-tap
    val rotateFull: Boolean = false,   // landscape auto-rotates to both landscapes
    val hideMusicTab: Boolean = false, // hide the Music tab everywhere
    val hideCastButton: Boolean = false, // hide the Cast chip on the player
    val hideLogo: Boolean = false,     // hide the brand logo in the top bar
    val speed: Float = 1f,
    val backgroundPlay: Boolean = false, // keep audio playing in PiP
    val calm: Boolean = false,         // reduce animation
    val dark: Int = 0,                 // 0 system / 1 on / 2 off
    val nightTheme: Int = 0, // 0 = follow system, 1 = always Night mode
    val historyOff: Boolean = false,
    // Content persona.
    val profile: String? = null,
    val volume: Float = 1f,
    val audioBoost: Boolean = false,   // audio boost
    val welcomed: Boolean = false,   // first-run onboarding shown?
    val hideThumbs: Boolean = false,   // no thumbnails anywhere
    val hideComments: Boolean = false, // no comments section
    val homeOff: Boolean = false, // turn off home screen
    val dimWatched: Boolean = false,   // dim already-watched videos
    val groupDays: Int = 0,            // group lists by date: 0 off, 1 day, 7 week, 30 month
    val learnOff: Boolean = false, // off-switch for the interest learner
    val leaveVideo: Int = 0, // 0=stay, 1=audio only, 2=keep video in a PiP window
    val watchedCount: Int = 0, // videos watched — gates the one-time star ask
    val starAsked: Boolean = false, // have we asked for a star yet
    val playMethod: String? = null, // preferred player strategy; null = auto
    val winW: Int = 0, val winH: Int = 0, val winMax: Boolean = false, // desktop window geometry
    val subsFeedOff: Boolean = false, // hide the channels' "new uploads" rail on the subscriptions feed
    val subsHideAll: Boolean = false, // hide all shorts on the subscriptions feed
    val subsGroup: String? = null, // null = flat by-video; else "channel" / "date"
    val recentSearches: List<String>? = null,
    val hideShorts: Boolean = false, // global: hide all Shorts
    val hideRelated: Boolean = false, // hide the "Related videos" rail on the watch page
    val server: String? = null,   // saved instance base URL
    val serverUser: String? = null,
    val serverPass: String? = null,
    // Server session token. Null = not signed in.
    val serverToken: String? = null,
    val checkUpdates: Boolean = false, // periodic release check
    val textScale: Float = 1f,
    val searchGrid: Boolean = false,  // grid (true) vs list (false)
    val hideBars: Boolean = false,        // strip controls at rest
    val autoHideNav: Boolean = false,     // bottom nav fades out
    val tapToPause: Boolean = false,      // tap player to play/pause
    val longBuffer: Boolean = false,      // longer read-ahead
    val bufferMb: Int = 0,                          // 0 = off, else cap MB
    val sideTab: String? = null,
    val searchAtBottom: Boolean = false,              // true = search bar at bottom of screen
    val underVideo: Int = 0, // 0=thumbnail, 1=actions, 2=background, 3=blank
    val hideUnder: List<String>? = null, // blocklist: strings or regex
    val railCollapsed: Boolean = false,
    val offlineHeight: Int = 0,                       // 0 = same as streaming maxHeight
    val offlineDir: String? = null,                   // null = built-in default path
    val audioDevice: String? = null,                  // null = system default output
    // 0 = off; any other value selects a TV/kiosk mode.
    val tvMode: Int = 0,
    val ambient: Boolean = false,   // edge glows on fullscreen video
    val heatmap: Boolean = false,
    val dearrow: Boolean = false,         // DeArrow titles
    val dearrowThumbs: Boolean = false,   // DeArrow thumbnails
    val showDislikes: Boolean = false,
    // sponsor blocking
    val sponsor: Boolean = false,
    val sponsorCats: List<String>? = null, // skip categories; null = defaults
    // update check
    val checkedAt: Long = 0L,
    val skipVersion: String? = null,
    // what's new — the tag of the release whose notes were last shown
    val seenVersion: String? = null,
    val channelSpeed: Map<String, Float>? = null,
    val speedPerChannel: Boolean = false,
    val codec: String? = null,
    // audio-only: play any opened video as audio
    val musicAudioOnly: Boolean = false,
    val lyricsAt: Int = 0,
    val breakMinutes: Int = 0,
    val dailyMinutes: Int = 0,
    val look: Int = 0,                   // the house look: 0 = current, 1 = TV/kiosk dark
    val kids: Boolean = false,           // Kids mode: an allow-list
    val kidsPin: String? = null,         // Kids mode PIN
    val kidsChannels: List<String>? = null,
    val kidsMinutes: Int = 0,            // Kids' own daily budget
    val kidsSaved: List<Boolean>? = null,
    val smart: Boolean = false,          // Smart queue
    val nearby: Boolean = false,         // share what you're watching with devices on your own wifi
    val nearId: String? = null,          // our id on the segment
    val nearName: String? = null,        // what other devices call us
    val nearAllowed: List<String>? = null, // ids we have admitted
    val autoSave: Map<String, Long>? = null, // channels to download automatically
)
