package app.daldeno.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// On-screen level indicator for brightness and volume: percentage, vertical bar and icon.
@Composable
private fun LevelHud(
    kind: String,
    level: Float,
    tall: Boolean
) {
    val fill by animateFloatAsState(
        targetValue = level,
        animationSpec = spring(stiffness = 1400f)
    )
    // Any kind other than "brightness" is treated as volume, and only an exact 0 gets the muted
    // icon.
    val icon = if (kind == "brightness") {
        Sym.brightnessMedium.fill
    } else if (level == 0f) {
        Sym.volumeOff.fill
    } else {
        Sym.volumeUp.fill
    }
    Column(
        modifier = Modifier
            .width(52.dp)
            .clip(RoundedCornerShape(26.dp))
            .background(Color(0x8A000000))
            .padding(vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "${(100 * level).toInt()}",
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        Box(
            modifier = Modifier
                .padding(vertical = 12.dp)
                .width(8.dp)
                .height(if (tall) 150.dp else 84.dp)
                .clip(CircleShape)
                .background(Color(0x40FFFFFF)),
            contentAlignment = Alignment.BottomCenter
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(fill.coerceIn(0f, 1f))
                    .clip(CircleShape)
                    .background(Color.White)
            )
        }
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = Color.White
        )
    }
}

// Scales the element down to pressedScale while the interaction source reports a press.
@Composable
private fun Modifier.squeeze(
    interactionSource: MutableInteractionSource,
    pressedScale: Float
): Modifier {
    val pressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (!pressed) 1f else pressedScale,
        animationSpec = spring(dampingRatio = 0.55f, stiffness = 700f)
    )
    // Scaling in the graphics layer leaves layout size unchanged, so neighbours do not shift.
    return this.graphicsLayer {
        scaleX = scale
        scaleY = scale
    }
}
