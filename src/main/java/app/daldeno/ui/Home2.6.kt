package app.daldeno.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.matchParentSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.daldeno.engine.Video

/**
 * Card for one of `total` picks: the whole card opens the video, and wide layouts also show a
 * Watch button and a channel chip.
 */
@Composable
private fun Pick(
    s: AppState,
    v: Video,
    i: Int,
    total: Int,
) {
    val compact = LocalCompact.current
    val shape = RoundedCornerShape(if (compact) 24.dp else 30.dp)
    val calm = s.store.settings.value.calm
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(if (compact) 16f / 9f else 2.5f)
            .clip(shape)
            .tvClickable(shape, onClick = { s.watch(v) }),
        contentAlignment = Alignment.TopStart,
    ) {
        Img(v.thumb, Modifier.fillMaxSize())
        // Drawn after `thumb`, so it covers it in wide layouts while `thumb` stays underneath.
        if (!compact) Img(v.thumbHigh, Modifier.fillMaxSize())
        Box(
            Modifier.matchParentSize().background(
                if (compact) {
                    Brush.verticalGradient(0.3f to Color.Transparent, 1f to Color(0xE6000000))
                } else {
                    // Darkest on the left, under the bottom-start text, and clear by the right
                    // edge. Compact instead darkens the bottom, starting 30% down.
                    Brush.horizontalGradient(0f to Color(0xE6000000), 0.55f to Color(0x66000000), 1f to Color.Transparent)
                },
            ),
        )
        Column(
            Modifier.align(Alignment.BottomStart)
                .padding(start = if (compact) 16.dp else 36.dp, end = 16.dp, bottom = if (compact) 14.dp else 32.dp)
                .widthIn(max = 620.dp),
        ) {
            // `i` is zero-based, so i = 0 with total = 5 reads "1/5".
            Text(
                tr("Today's pick") + "  ${i + 1}/$total",
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                modifier =
                    Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color(0x40FFFFFF))
                        .padding(horizontal = 9.dp, vertical = 3.dp),
            )
            Text(
                titleOf(v, s),
                color = Color.White,
                fontSize = if (compact) 18.sp else 32.sp,
                fontWeight = FontWeight.ExtraBold,
                lineHeight = if (compact) 23.sp else 38.sp,
                letterSpacing = (-0.5).sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 8.dp),
            )
            Text(
                details(v, s, calm),
                color = Color(0xCCFFFFFF),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 4.dp),
            )
            if (!compact) {
                // The button exists only in wide layouts; compact cards rely on the whole-card
                // click.
                Row(Modifier.padding(top = 18.dp), verticalAlignment = Alignment.CenterVertically) {
                    Button(
                        onClick = { s.watch(v) },
                        colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black),
                        contentPadding = PaddingValues(horizontal = 22.dp, vertical = 10.dp),
                    ) {
                        // No content description, since the "Watch" label follows.
                        Icon(Icons.Filled.PlayArrow, null, Modifier.size(18.dp))
                        Text(tr("Watch"), Modifier.padding(start = 6.dp), fontWeight = FontWeight.ExtraBold)
                    }
                    // The chip, with its avatar lookup and channel click, appears only when the
                    // video has a channel id.
                    if (v.channelId.isNotEmpty()) {
                        Row(
                            Modifier
                                .padding(start = 14.dp)
                                .clip(RoundedCornerShape(50))
                                .background(Color(0x33FFFFFF))
                                .clickable { onChannelClick(s, v) }
                                .padding(start = 4.dp, top = 4.dp, end = 14.dp, bottom = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Avatar(channelAvatar(s, v.channelId, v.avatar), 30)
                            Spacer(Modifier.width(8.dp))
                            Text(v.author, color = Color.White, maxLines = 1, style = MaterialTheme.typography.labelLarge)
                        }
                    }
                }
            }
        }
    }
}
