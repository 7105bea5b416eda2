package app.daldeno.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.daldeno.R
import app.daldeno.engine.Video

// Picks carousel: a horizontal pager of videos, with previous and next buttons and
// a row of page indicator dots.
@Composable
private fun Picks(state: AppState, picks: List<Video>, pager: PagerState, w: Dp) {
    val compact = LocalCompact.current
    // Click handlers cannot suspend, so pager moves are launched in this scope, which is cancelled
    // when Picks leaves composition.
    val scope = rememberCoroutineScope()
    Column {
        // The horizontal padding w lets neighbouring pages show at both edges; each page is 2 × w
        // narrower than the pager.
        HorizontalPager(
            state = pager,
            contentPadding = PaddingValues(horizontal = w),
            pageSpacing = 14.dp,
        ) { page -> picksPage(state, picks, this, page) }
        Row(
            Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Compact layouts drop the arrows, leaving swipes and dots for navigation.
            if (!compact) {
                IconButton(onClick = { picksPrevious(scope, pager, picks) }) {
                    Icon(
                        painterResource(R.drawable.ic_chevron_left), null,
                        Modifier.size(26.dp), tint = MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
            // Pager indicator: the active dot widens and fills over seven seconds
            // while its page is shown.
            picks.indices.forEach { i ->
                val active = pager.currentPage == i
                // A 7 dp wide dot clipped to CircleShape is a circle; the active one stretches to
                // a 30 dp pill over 250 ms.
                val width by animateDpAsState(if (active) 30.dp else 7.dp, tween(250))
                Box(
                    Modifier
                        .padding(horizontal = 3.dp).height(7.dp).width(width)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.22f))
                        .clickable { picksDot(scope, pager, i) },
                ) {
                    if (active) {
                        // Keyed on the current page so that each page change creates a fresh
                        // Animatable at 0, and the fill restarts empty rather than continuing from
                        // the previous page.
                        val fill = remember(pager.currentPage) { Animatable(0f) }
                        // Restarts on each page change, cancelling the running fill; the fill
                        // reaches 1 after 7000 ms at a constant rate.
                        LaunchedEffect(pager.currentPage) {
                            fill.animateTo(1f, tween(7000, easing = LinearEasing))
                        }
                        // With a single pick there is no next page, so the dot is drawn fully
                        // filled instead of animating.
                        Box(
                            Modifier.fillMaxHeight()
                                .fillMaxWidth(if (picks.size > 1) fill.value else 1f)
                                .clip(CircleShape).background(accent),
                        )
                    }
                }
            }
            if (!compact) {
                IconButton(onClick = { picksNext(scope, pager, picks) }) {
                    Icon(
                        painterResource(R.drawable.ic_chevron_right), null,
                        Modifier.size(26.dp), tint = MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
        }
    }
}
