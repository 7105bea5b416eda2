/*
 * Supplies ready-made Compose content for the music screens: icons, single-line labels, list-item
 * headers and an empty-state block, each stored as a lambda value rather than declared as a
 * function. Callers pass these values into slot parameters such as menu item text and leading
 * icons, button content, lazy list items or animated content. All of them share one object and
 * hold no state of their own.
 */
package app.daldeno.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Each val is built once, when the object is first touched, so every caller and every
 * recomposition gets the same lambda instance instead of a fresh one.
 */
internal object MusicScreenSingletons {
    /**
     * Carries its own content description because nothing else in this lambda gives screen readers
     * a label for the icon.
     */
    internal val RemoveCloseIcon: @Composable () -> Unit = {
        Icon(Sym.Close.outline, contentDescription = tr("Remove"))
    }
    /**
     * Draws the same thing as MoreMenuIcon but is a separate value, so changing one leaves the
     * other as it is.
     */
    internal val MoreIcon: @Composable () -> Unit = {
        Icon(Sym.MoreVert.fill, contentDescription = tr("More"))
    }
    internal val PlayNextText: @Composable () -> Unit = {
        Text(tr("Play next"))
    }
    /**
     * A null content description marks the icon as decorative, so accessibility services skip it
     * and any spoken label must come from elsewhere.
     */
    internal val QueueMusicIcon: @Composable () -> Unit = {
        Icon(Sym.QueueMusic.outline, contentDescription = null)
    }
    internal val AddToQueueText: @Composable () -> Unit = {
        Text(tr("Add to queue"))
    }
    internal val PlaylistPlayIcon: @Composable () -> Unit = {
        Icon(Sym.PlaylistPlay.outline, contentDescription = null)
    }
    internal val StartRadioText: @Composable () -> Unit = {
        Text(tr("Start radio"))
    }
    internal val ExploreIcon: @Composable () -> Unit = {
        Icon(Sym.Explore.outline, contentDescription = null)
    }
    internal val GoToAlbumText: @Composable () -> Unit = { Text(tr("Go to album")) }
    internal val AlbumIcon: @Composable () -> Unit = {
        Icon(Sym.Album.outline, contentDescription = null)
    }
    internal val GoToArtistText: @Composable () -> Unit = { Text(tr("Go to artist")) }
    internal val PersonIcon: @Composable () -> Unit = {
        Icon(Sym.Person.outline, contentDescription = null)
    }
    internal val WatchVideoText: @Composable () -> Unit = {
        Text(tr("Watch video"))
    }
    internal val MusicVideoIcon: @Composable () -> Unit = {
        Icon(Sym.MusicVideo.outline, contentDescription = null)
    }
    internal val SearchIcon: @Composable () -> Unit = {
        Icon(Sym.Search.outline, contentDescription = tr("Search"))
    }
    /**
     * The LazyItemScope receiver lets this be handed straight to a lazy list item call; it renders
     * the same header as SongsSectionTitle.
     */
    internal val EmptySongsSectionTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(tr("Songs"))
    }
    /**
     * Lays out a fixed vertical stack inside 32dp of padding: a 56dp icon, a title 12dp below it
     * and a smaller note 6dp below that, all centred horizontally.
     */
    internal val MusicEmptyState: @Composable LazyItemScope.() -> Unit = {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The icon is decorative and takes its tint from accent rather than the theme's
            // default icon colour.
            Icon(
                Sym.Music.fill,
                contentDescription = null,
                modifier = Modifier.size(56.dp),
                tint = accent
            )
            Text(
                tr("Find a song you want to hear"),
                Modifier.padding(top = 12.dp),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium
            )
            // The secondary line uses onSurfaceVariant and bodySmall so it reads as less prominent
            // than the titleMedium line above.
            Text(
                tr("Albums and artists come from YouTube Music, and songs play sound only. The lyrics come along too."),
                Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
    /**
     * Shown as a single list item in place of the song rows.
     */
    internal val NoSongsEmpty: @Composable LazyItemScope.() -> Unit = {
        Empty(tr("This album has no songs that can be played here"))
    }
    internal val SongsSectionTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(tr("Songs"))
    }
    /**
     * The receiver and String parameter match AnimatedContent's content lambda, so t is the target
     * state being shown; long titles are cut to one line with an ellipsis.
     */
    internal val AnimatedTitleText: @Composable AnimatedContentScope.(String) -> Unit = { t ->
        Text(
            text = t,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.bodySmall
        )
    }
    /**
     * The RowScope receiver matches the content slot of a Material button.
     */
    internal val MusicButtonText: @Composable RowScope.() -> Unit = {
        Text(tr("Music"))
    }
    /**
     * Uses the downward arrow glyph, which screen readers announce with the "Close" description.
     */
    internal val CloseIcon: @Composable () -> Unit = {
        Icon(Sym.KeyboardArrowDown.fill, contentDescription = tr("Close"))
    }
    internal val MoreMenuIcon: @Composable () -> Unit = {
        Icon(Sym.MoreVert.fill, contentDescription = tr("More"))
    }
    internal val WatchVideoMenuText: @Composable () -> Unit = { Text(tr("Watch video")) }
    internal val MusicVideoMenuIcon: @Composable () -> Unit = {
        Icon(Sym.MusicVideo.outline, contentDescription = null)
    }
    internal val OpenVideoText: @Composable () -> Unit = {
        Text(tr("Open the video"))
    }
    internal val FullscreenIcon: @Composable () -> Unit = {
        Icon(Sym.Fullscreen.outline, contentDescription = null)
    }
    internal val BackToMusicText: @Composable () -> Unit = {
        Text(tr("Back to music"))
    }
    internal val AlbumMenuIcon: @Composable () -> Unit = {
        Icon(Sym.Album.outline, contentDescription = null)
    }
    internal val StartRadioMenuText: @Composable () -> Unit = {
        Text(tr("Start radio"))
    }
    internal val ExploreMenuIcon: @Composable () -> Unit = {
        Icon(Sym.Explore.outline, contentDescription = null)
    }
    internal val GoToAlbumMenuText: @Composable () -> Unit = { Text(tr("Go to album")) }
    internal val GoToAlbumMenuIcon: @Composable () -> Unit = {
        Icon(Sym.Album.outline, contentDescription = null)
    }
    internal val GoToArtistMenuText: @Composable () -> Unit = { Text(tr("Go to artist")) }
    internal val PersonMenuIcon: @Composable () -> Unit = {
        Icon(Sym.Person.outline, contentDescription = null)
    }
    internal val ShareText: @Composable () -> Unit = {
        Text(tr("Share"))
    }
    internal val ShareIcon: @Composable () -> Unit = {
        Icon(Sym.Share.outline, contentDescription = null)
    }
    /**
     * Previous and next carry descriptions because these icons have no text label in this object
     * to pair with.
     */
    internal val PreviousIcon: @Composable () -> Unit = {
        Icon(
            Sym.SkipPrevious.fill,
            contentDescription = tr("Previous")
        )
    }
    internal val NextIcon: @Composable () -> Unit = {
        Icon(
            Sym.SkipNext.fill,
            contentDescription = tr("Next")
        )
    }
}
