/*
 * Holds Compose content lambdas for nearby-device and playback prompts as properties of objects,
 * so each lambda is built once and the same instance is passed to every caller. Each one draws a
 * single Text or Icon, with the user-facing strings passed through tr. Callers place them into
 * button, icon or message slots of other composables.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

object ComposableSingletons {
    /**
     * Lambdas typed with a RowScope receiver match the content slot of Material 3 buttons, while
     * the plain () -> Unit lambdas fit icon or text slots that take no receiver.
     */
    object NearbyLabels {
        val allowButtonText: @Composable (RowScope.() -> Unit) = {
            Text(tr("Allow"))
        }
        val dontAllowText: @Composable (RowScope.() -> Unit) = {
            Text(tr("Don't allow"))
        }
        /**
         * A null contentDescription means accessibility services announce nothing for this icon,
         * so any spoken label must come from the surrounding control.
         */
        val castIcon: @Composable (() -> Unit) = {
            Icon(imageVector = Sym.cast.outline, contentDescription = null)
        }
        val wifiPromptText: @Composable (() -> Unit) = {
            Text(tr("This device on your Wi-Fi wants to play videos and control the player here. Allow it from now on?"))
        }
        val remoteOutlinedButtonText: @Composable (RowScope.() -> Unit) = {
            Text(tr("Remote"))
        }
        val watchHereButton: @Composable (RowScope.() -> Unit) = {
            Text(tr("Watch here"))
        }
        val useAsRemoteButtonText: @Composable (RowScope.() -> Unit) = {
            Text(tr("Use as remote"))
        }
        val watchHereButtonText: @Composable (RowScope.() -> Unit) = {
            Text(tr("Watch here"))
        }
        val closeButtonText: @Composable (RowScope.() -> Unit) = {
            Text(tr("Close"))
        }
        val replayBackIcon: @Composable (() -> Unit) = {
            Icon(
                imageVector = Sym.replay.outline,
                contentDescription = tr("Back 10 seconds"),
            )
        }
        /**
         * scaleX = -1f flips the icon only when it is drawn, so its measured size and its hit area
         * stay the same as the unflipped icon.
         */
        val forwardIcon: @Composable (() -> Unit) = {
            // The replay icon mirrored horizontally serves as the forward icon
            Icon(
                imageVector = Sym.replay.outline,
                contentDescription = tr("Forward 10 seconds"),
                modifier = Modifier.graphicsLayer { scaleX = -1f },
            )
        }
        val nextIcon: @Composable (() -> Unit) = {
            Icon(
                imageVector = Sym.skipNext.outline,
                contentDescription = tr("Next"),
            )
        }
        val closeDialogButtonText: @Composable (RowScope.() -> Unit) = {
            Text(tr("Close"))
        }
        val castIcon2: @Composable (() -> Unit) = {
            Icon(imageVector = Sym.cast.outline, contentDescription = null)
        }
        val playOnAnotherDeviceText: @Composable (() -> Unit) = {
            Text(tr("Play on another device"))
        }
    }
}
