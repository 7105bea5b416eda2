package app.daldeno.android

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import app.daldeno.engine.Video

/**
 * Routes the car's media controls to the app's own playback.
 *
 * Items set by the car are looked up by id in the lists the library has
 * shown, and the app's queue is built from there.
 */
@OptIn(UnstableApi::class)
class CarPlayer(private val ctx: Context, exo: Player, private val lib: CarLibrary) :
    ForwardingPlayer(exo) {

    private val app get() = ctx.tube.state

    /**
     * Every overload lands in open(). resetPosition is never consulted, and a call without a
     * position passes C.TIME_UNSET.
     */
    override fun setMediaItems(items: MutableList<MediaItem>, startIndex: Int, startPositionMs: Long) = open(items, startIndex, startPositionMs)
    override fun setMediaItems(items: MutableList<MediaItem>, resetPosition: Boolean) = open(items, 0, C.TIME_UNSET)
    override fun setMediaItems(items: MutableList<MediaItem>) = open(items, 0, C.TIME_UNSET)
    override fun setMediaItem(item: MediaItem) = open(listOf(item), 0, C.TIME_UNSET)
    override fun setMediaItem(item: MediaItem, startPositionMs: Long) = open(listOf(item), 0, startPositionMs)
    override fun setMediaItem(item: MediaItem, resetPosition: Boolean) = open(listOf(item), 0, C.TIME_UNSET)

    private fun open(items: List<MediaItem>, index: Int, startMs: Long) {
        // A negative index counts as 0. An index past the list, or an id lib.split rejects, drops
        // the call without changing playback.
        val pick = items.getOrNull(index.coerceAtLeast(0)) ?: return
        val (list, id) = lib.split(pick.mediaId) ?: return
        val shown = lib.shown[list].orEmpty()
        val start = shown.indexOfFirst { it.id == id }
        // An id missing from the shown list still plays, built from the item's title and artist
        // (empty when absent), with an empty queue since start is -1.
        val video = shown.getOrNull(start)
            ?: Video(id, pick.mediaMetadata.title?.toString().orEmpty(), pick.mediaMetadata.artist?.toString().orEmpty())
        // The queue is what follows the picked video in the shown list,
        // live streams left out.
        val from = if (start >= 0) shown.drop(start + 1).filter { !it.live } else emptyList()
        // The position goes over in whole seconds, e.g. 90500 ms becomes 90; zero or C.TIME_UNSET
        // becomes null.
        app.playback.open(video, from, startMs.takeIf { it > 0 && it != C.TIME_UNSET }?.div(1000))
    }

    // forward skip goes through the app's own queue
    override fun seekToNext() = app.playback.skipNext()
    override fun seekToNextMediaItem() = app.playback.skipNext()
    override fun hasNextMediaItem() = app.playback.next != null

    // with music playing, back goes to the previous entry of the app's
    // queue; otherwise the wrapped player handles it
    override fun seekToPrevious() {
        if (app.playback.music) app.playback.previous() else super.seekToPrevious()
    }
    override fun seekToPreviousMediaItem() {
        if (app.playback.music) app.playback.previous() else super.seekToPreviousMediaItem()
    }
    override fun hasPreviousMediaItem() = app.playback.music || super.hasPreviousMediaItem()

    private fun withNext(c: Player.Commands): Player.Commands {
        // With nothing loaded in the wrapped player, no skip commands are added.
        if (wrappedPlayer.mediaItemCount == 0) return c
        val b = c.buildUpon().addAll(Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
        if (app.playback.music)
            b.addAll(Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
        return b.build()
    }
    override fun getAvailableCommands(): Player.Commands = withNext(super.getAvailableCommands())
    /**
     * Built from the same set as getAvailableCommands, so the two answers agree.
     */
    override fun isCommandAvailable(command: Int) =
        withNext(super.getAvailableCommands()).contains(command)
}
