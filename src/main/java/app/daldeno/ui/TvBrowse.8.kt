package app.daldeno.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.daldeno.engine.Video

@Composable
private fun TvHeroText(state: AppState, video: Video, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (video.channelId.isNotEmpty() || video.author.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val av = channelAvatar(state, video.channelId, video.avatar)
                // The avatar is skipped when no image is found, and the author name then sits
                // flush left.
                if (av.isNotEmpty()) Avatar(av, 28, Modifier.padding(end = 10.dp))
                Text(video.author, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Text(titleOf(video, state), fontSize = 30.sp, fontWeight = FontWeight.Bold, lineHeight = 36.sp,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 10.dp))
        // Empty parts are dropped before joining, so the separator never dangles: "A" plus ""
        // gives "A", and "A" plus "B" gives "A  ·  B". Live videos show the LIVE label instead of
        // a duration.
        val subline = listOf(subline(video, state.store.settings.value.calm, false),
            if (video.live) tr("LIVE") else duration(video.lengthSec)).filter { it.isNotEmpty() }.joinToString("  ·  ")
        // When both parts are empty, the line and its top padding are skipped.
        if (subline.isNotEmpty())
            Text(subline, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp,
                modifier = Modifier.padding(top = 8.dp))
    }
}

@Composable
private fun TvSearchPill(state: AppState, modifier: Modifier) {
    // One remembered source is shared by the clickable and the focus collector, so the focus the
    // pill receives drives its colours and survives recomposition.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    Row(
        modifier
            .height(44.dp)
            .widthIn(min = 260.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(if (focused) Color.White else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.85f))
            .combinedClickable(
                interactionSource = source,
                indication = null,
                onClick = remember(state) { { state.go(Screen.Search()) } },
            )
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Sym.search.outline, null, Modifier.size(22.dp),
            tint = if (focused) Color.Black else MaterialTheme.colorScheme.onSurfaceVariant)
        Text(tr("Search"), Modifier.padding(start = 12.dp),
            color = if (focused) Color.Black else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
    }
}
