/*
 * Holds the player's reusable composable pieces, such as white icons, a loading spinner, a speed
 * badge and button labels, as lambdas kept in one object. Each lambda is built once when the
 * object initializes, so every caller passing it into a slot gets the same instance. Only
 * stateIconLambda takes an argument: an integer state that picks which control to draw. The
 * lambdas share no mutable state and need no call order.
 */
package app.daldeno.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsPlayerControls {
    val settingsIconLambda: @Composable (() -> Unit) = {
        androidx.compose.material3.Icon(imageVector = (Sym.settings.outline), contentDescription = app.daldeno.ui.tr("Settings"), tint = (androidx.compose.ui.graphics.Color.White))
    }

    val pipIconLambda: @Composable (() -> Unit) = {
        androidx.compose.material3.Icon(imageVector = (Sym.pip.outline), contentDescription = app.daldeno.ui.tr("Picture in picture"), tint = (androidx.compose.ui.graphics.Color.White))
    }

    /**
     * Receives the target state from an AnimatedContent scope. 0 shows a 40dp spinner with a 3dp
     * stroke, 1 shows replay and 2 shows pause; both icons are 44dp.
     */
    val stateIconLambda: @Composable (AnimatedContentScope.(Int) -> Unit) = { state: Int ->
        when (state) {
            0 -> {
                CircularProgressIndicator(modifier = (Modifier.size(40.dp)), color = (Color.White), strokeWidth = (3.dp))
            }
            1 -> {
                androidx.compose.material3.Icon(imageVector = (Sym.replay.fill), contentDescription = app.daldeno.ui.tr("Replay"), modifier = (Modifier.size(44.dp)), tint = (androidx.compose.ui.graphics.Color.White))
            }
            2 -> {
                androidx.compose.material3.Icon(imageVector = (Sym.pause.fill), contentDescription = app.daldeno.ui.tr("Pause"), modifier = (Modifier.size(44.dp)), tint = (androidx.compose.ui.graphics.Color.White))
            }
            else -> {
                // Any other value, including negatives or 3, lands here, so unknown states fall
                // back to the play icon, drawn at 48dp.
                androidx.compose.material3.Icon(imageVector = (Sym.playArrow.fill), contentDescription = app.daldeno.ui.tr("Play"), modifier = (Modifier.size(48.dp)), tint = (androidx.compose.ui.graphics.Color.White))
            }
        }
    }

    /**
     * Shown inside AnimatedVisibility. The row gets its translucent black background before its
     * padding, so the fill covers the 14dp by 6dp inset, and 50 percent corners make a pill shape.
     */
    val speedBadgeLambda: @Composable (AnimatedVisibilityScope.() -> Unit) = {
        Row(modifier = (Modifier
            .background(Color(0x99000000), RoundedCornerShape(50))
            .padding(horizontal = 14.dp, vertical = 6.dp)), verticalAlignment = (Alignment.CenterVertically)) {
            // The "2x" label is a literal and is not passed through tr, unlike the other strings
            // here.
            Text("2x", color = (Color.White), fontSize = (13.sp), fontWeight = (FontWeight.Bold))
            Arrows(1, (Modifier
                .padding(start = 6.dp)
                .size(22.dp, 10.dp)), false)
        }
    }

    val backIconLambda: @Composable (() -> Unit) = {
        androidx.compose.material3.Icon(imageVector = (Sym.arrowBack.fill), contentDescription = app.daldeno.ui.tr("Back"), tint = (androidx.compose.ui.graphics.Color.White))
    }

    /**
     * The RowScope receiver matches the content slot of Material buttons, so this lambda and the
     * next can be passed directly as button content.
     */
    val cancelTextLambda: @Composable (RowScope.() -> Unit) = {
        Text(text = (app.daldeno.ui.tr("Cancel")))
    }

    val playNowTextLambda: @Composable (RowScope.() -> Unit) = {
        Text(text = (app.daldeno.ui.tr("Play now")))
    }
}
