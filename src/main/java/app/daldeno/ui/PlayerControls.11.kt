package app.daldeno.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

// Circular button with a translucent dark background and a white icon; dimmed when disabled.
@Composable
private fun CenterButton(
    icon: ImageVector,
    contentDescription: String,
    size: Int,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The alpha layer comes first, so it dims background, icon and ripple together; clip precedes
    // background and clickable so the fill and touch ripple stay circular. 0x4D alpha is about 30%
    // black.
    Box(
        modifier = Modifier
            .size(size.dp)
            .graphicsLayer { alpha = if (enabled) 1f else 0.35f }
            .clip(CircleShape)
            .background(Color(0x4D000000))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The icon fills 58% of the button, so size 48 gives a 27.84dp icon.
        Icon(icon, contentDescription,
            modifier = Modifier.size((size * 0.58f).dp), tint = Color.White)
    }
}
