package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember

import app.daldeno.data.DayStats

// Her ayar kategorisi için bir kart; "wellbeing" kartı en az bir dakikalık
// izleme varsa bugünkü toplam süreyi alt yazıda gösterir.
internal fun LazyListScope.tvSettingsItems(
    cats: List<Cat>,
    today: DayStats?,
    app: AppState,
) {
    items(cats) { cat ->
        val t = today
        // Below a sum of 60 the default subtitle shows; integer division turns 150 into 2.
        val subtitle = if (cat.key == "wellbeing" && t != null && t.video + t.music >= 60)
            "Today: {t}".tr().replace("{t}", minutesText((t.video + t.music) / 60))
        else cat.sub.tr()
        // Keyed on app and cat, so the click action is rebuilt only when either changes.
        CatCard(cat.icon, cat.title.tr(), subtitle, remember(app, cat) { catClickAction(app, cat) })
    }
}
