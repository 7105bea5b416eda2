package app.daldeno.ui

/*
 * The icon catalogue: each name has an outline and a filled form (Symbol), built with pair().
 * The glyph art isn't part of the sources, so every icon is the same plain placeholder: a ring
 * for the outline form and a solid disc for the filled one. The capitalised names are the same
 * glyphs under the names some callers use.
 */

// A ring: the outer circle clockwise, the inner one counter-clockwise, so the middle stays empty.
private const val RING = "M480,-880A400,400 0 1,1 480,-80A400,400 0 1,1 480,-880ZM480,-800A320,320 0 1,0 480,-160A320,320 0 1,0 480,-800Z"
private const val DISC = "M480,-880A400,400 0 1,1 480,-80A400,400 0 1,1 480,-880Z"

private fun glyph(name: String, mirror: Boolean = false) = pair(name, mirror, RING, DISC)

object Sym {
    @JvmField val account = glyph("Account")
    @JvmField val add = glyph("Add")
    @JvmField val album = glyph("Album")
    @JvmField val apparel = glyph("Apparel")
    @JvmField val arrowBack = glyph("ArrowBack", mirror = true)
    @JvmField val bolt = glyph("Bolt")
    @JvmField val brightnessMedium = glyph("BrightnessMedium")
    @JvmField val cast = glyph("Cast")
    @JvmField val check = glyph("Check")
    @JvmField val chevronRight = glyph("ChevronRight", mirror = true)
    @JvmField val close = glyph("Close")
    @JvmField val closedCaption = glyph("ClosedCaption")
    @JvmField val closedCaptionOff = glyph("ClosedCaptionOff")
    @JvmField val comment = glyph("Comment")
    @JvmField val download = glyph("Download")
    @JvmField val downloadDone = glyph("DownloadDone")
    @JvmField val downloadForOffline = glyph("DownloadForOffline")
    @JvmField val explore = glyph("Explore")
    @JvmField val favorite = glyph("Favorite")
    @JvmField val forward10 = glyph("Forward10")
    @JvmField val fullscreen = glyph("Fullscreen")
    @JvmField val fullscreenExit = glyph("FullscreenExit")
    @JvmField val gaming = glyph("Gaming")
    @JvmField val gridView = glyph("GridView")
    @JvmField val highQuality = glyph("HighQuality")
    @JvmField val history = glyph("History")
    @JvmField val home = glyph("Home")
    @JvmField val keyboardArrowDown = glyph("KeyboardArrowDown")
    @JvmField val keyboardArrowUp = glyph("KeyboardArrowUp")
    @JvmField val language = glyph("Language")
    @JvmField val libraryAdd = glyph("LibraryAdd")
    @JvmField val liveTv = glyph("LiveTv")
    @JvmField val moreVert = glyph("MoreVert")
    @JvmField val music = glyph("Music")
    @JvmField val musicVideo = glyph("MusicVideo")
    @JvmField val news = glyph("News")
    @JvmField val pause = glyph("Pause")
    @JvmField val person = glyph("Person")
    @JvmField val pictureInPicture = glyph("PictureInPicture")
    @JvmField val pip = pictureInPicture
    @JvmField val play = glyph("Play")
    @JvmField val playArrow = glyph("PlayArrow")
    @JvmField val playCircle = glyph("PlayCircle")
    @JvmField val playlistPlay = glyph("PlaylistPlay")
    @JvmField val psychology = glyph("Psychology")
    @JvmField val `public` = glyph("Public")
    @JvmField val queueMusic = glyph("QueueMusic")
    @JvmField val replay = glyph("Replay")
    @JvmField val replay10 = glyph("Replay10")
    @JvmField val school = glyph("School")
    @JvmField val search = glyph("Search")
    @JvmField val settings = glyph("Settings")
    @JvmField val settingsRemote = glyph("SettingsRemote")
    @JvmField val share = glyph("Share")
    @JvmField val skipNext = glyph("SkipNext")
    @JvmField val skipPrevious = glyph("SkipPrevious")
    @JvmField val speed = glyph("Speed")
    @JvmField val subscriptions = glyph("Subscriptions")
    @JvmField val swapVert = glyph("SwapVert")
    @JvmField val thumbDown = glyph("ThumbDown")
    @JvmField val thumbUp = glyph("ThumbUp")
    @JvmField val transcript = glyph("Transcript")
    @JvmField val trophy = glyph("Trophy")
    @JvmField val tune = glyph("Tune")
    @JvmField val videoLibrary = glyph("VideoLibrary")
    @JvmField val volumeOff = glyph("VolumeOff")
    @JvmField val volumeUp = glyph("VolumeUp")
    @JvmField val watchLater = glyph("WatchLater")

    @JvmField val Add = add
    @JvmField val Album = album
    @JvmField val Close = close
    @JvmField val Explore = explore
    @JvmField val Forward10 = forward10
    @JvmField val Fullscreen = fullscreen
    @JvmField val GridView = gridView
    @JvmField val KeyboardArrowDown = keyboardArrowDown
    @JvmField val LibraryAdd = libraryAdd
    @JvmField val LiveTv = liveTv
    @JvmField val MoreVert = moreVert
    @JvmField val Music = music
    @JvmField val MusicVideo = musicVideo
    @JvmField val Pause = pause
    @JvmField val Person = person
    @JvmField val PlayArrow = playArrow
    @JvmField val PlayCircle = playCircle
    @JvmField val PlaylistPlay = playlistPlay
    @JvmField val QueueMusic = queueMusic
    @JvmField val Replay = replay
    @JvmField val Replay10 = replay10
    @JvmField val Search = search
    @JvmField val SettingsRemote = settingsRemote
    @JvmField val Share = share
    @JvmField val SkipNext = skipNext
    @JvmField val SkipPrevious = skipPrevious
}
