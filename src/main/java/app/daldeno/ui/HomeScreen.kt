/*
 * Composables for the home tab. HomeScreen picks one view in a fixed order: kids mode (a lock or
 * subscriptions), a notice when the feed is off, first-run language and welcome screens, the topic
 * picker, and then the feed. The feed list lives in HomeCache, which clearHome also empties, so it
 * outlives this composable and refills only when it is empty or stale. Each composition installs
 * the HomeCtl callbacks that refresh the feed, switch between home and discover, or reload it.
 * ProfilePicker and RegionPicker store their choice and then run the caller's `changed` callback.
 */
package app.daldeno.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.daldeno.engine.InnerTube
import app.daldeno.engine.Sys
import app.daldeno.rec.Learn
import app.daldeno.rec.Profiles
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun HomeScreen(app: AppState) {
    val s = app.store.settings.value
    // Kids mode returns before any feed state is remembered: the lock shows once kidsTimeUp is
    // true, and subscriptions show until then.
    if (s.kids) { if (app.kidsTimeUp()) KidsLock(app) else SubsScreen(app); return }
    if (s.homeOff) {
        FeedOff(tr("The home feed is off"), tr("Search for what you came for, or open your subscriptions.")) {
            Button({ app.go(Screen.Search()) }) { Text(tr("Search")) }
            TextButton({ app.go(Screen.Subs) }) { Text(tr("Subscriptions")) }
        }
        return
    }

    // Collected as state, so storing a language, the welcomed flag or a new profile recomposes
    // this screen and moves it to the next step.
    val settings by app.store.settings.state.collectAsState()
    // The first run asks the language, then offers the import, then the topics.
    if (!settings.welcomed) { if (settings.lang.isEmpty()) LanguagePicker(app) else Welcome(app); return }
    val profileKey = settings.profile
    // Keyed on the profile, so switching profiles asks needsTopics again; done() hides the picker
    // until the profile changes.
    var showTopics by remember(profileKey) { mutableStateOf(app.rec.needsTopics()) }
    if (showTopics) {
        TopicPicker(app) { showTopics = false }
        return
    }

    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // With more=false the loaded list replaces the cache, and with more=true it is appended. The
    // mode is captured before the suspending fetch so the result can be checked against the mode
    // shown afterwards; if home switches to discover mid-fetch, the home result is dropped.
    suspend fun load(more: Boolean) {
        // Only load-more is blocked while loading; a full reload may start even while another load
        // is running.
        if (loading && more) return
        val mode = app.discover
        loading = true
        error = null
        try {
            // The ids already shown are sent as exclusions so a load-more asks for new videos
            // only.
            val exclude = if (more) HomeCache.items.map { it.id }.toSet() else emptySet()
            val next = if (mode) app.rec.discover(40, exclude) else app.rec.home(40, exclude)
            // A load for a mode that is no longer shown leaves the list to the current mode's load.
            if (mode != app.discover) return
            if (!more) HomeCache.items.clear()
            // Drops any fetched video whose id is already cached; after a full load the list was
            // just cleared, so all of them are kept.
            HomeCache.items.addAll(next.filter { v -> HomeCache.items.none { it.id == v.id } })
            // This timestamp feeds the 30-minute staleness check in the LaunchedEffect below.
            HomeCache.at = Sys.nowMs()
        } catch (e: CancellationException) {
            // A load-more whose list left the screen (a mode switch) is no failure.
            throw e
        } catch (e: Exception) {
            // Errors from a load for a mode that is no longer shown are discarded, and a null
            // message falls back to a generic text.
            if (mode == app.discover) error = e.message ?: tr("Something went wrong")
        } finally { if (mode == app.discover) loading = false }
    }

    LaunchedEffect(Unit) {
        // Runs once when the feed enters composition. 30 * 60_000 is 1,800,000 ms, so a cache
        // filled 20 minutes ago is shown without a fetch, while one from 31 minutes ago reloads.
        if (HomeCache.items.isEmpty() || Sys.nowMs() - HomeCache.at > 30 * 60_000) load(false)
    }
    // These are reassigned on every composition so they use this composition's scope and load.
    // fresh clears only the recommender cache, so the old list stays visible until load(false)
    // replaces it.
    HomeCtl.fresh = {
        app.rec.clearCache()
        scope.launch { load(false) }
    }
    // Choosing the mode already shown just refreshes. A different mode clears the list first, so
    // the skeleton shows while the new mode loads.
    HomeCtl.show = {
        if (app.discover == it) HomeCtl.fresh()
        else { app.discover = it; HomeCache.items.clear(); scope.launch { load(false) } }
    }
    // Unlike fresh, this empties the visible list as well as the recommender cache, so no item
    // from the previous state stays on screen.
    HomeCtl.changed = {
        HomeCache.items.clear(); app.rec.clearCache()
        scope.launch { load(false) }
    }

    when {
        // The skeleton, error and empty views apply only to an empty list; once items exist,
        // loading and failures go through HomeFeed instead.
        HomeCache.items.isEmpty() && loading -> Skeleton()
        HomeCache.items.isEmpty() && error != null ->
            Problem(error!!) { scope.launch { load(false) } }
        HomeCache.items.isEmpty() ->
            Empty(tr("Nothing to show yet. Search for something you like"))
        else -> {
            // The fifth argument is true only with look 1 outside discover. The header lambda adds
            // a discover note or the continue row, then the nearby banner.
            HomeFeed(
                HomeCache.items,
                app,
                loading,
                { load(true) },
                LocalLook.current == 1 && !app.discover,
                {
                    when {
                        app.discover -> Text(
                            tr("Videos from topics you don't usually watch. Your likes aren't used here."),
                            Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The continue row appears only with look 1 in home mode, since the
                        // discover case is matched first.
                        LocalLook.current == 1 -> Column { ContinueRow(app) }
                    }
                    NearbyBanner(app)
                },
                {
                    // This last lambda suspends until the recommender cache is cleared and the
                    // full reload finishes.
                    app.rec.clearCache()
                    load(false)
                },
            )
        }
    }
}

/**
 * Display name for a profile; the unnamed main profile is shown as "Main".
 */
fun profileLabel(name: String): String = if (name.isEmpty()) tr("Main") else name

/**
 * Imports a profile from [text]. Returns the new profile's name after a toast,
 * or null when nothing was imported.
 */
fun importProfile(app: AppState, text: String): String? {
    // The localized "Imported" text is passed as the fallback profile name; a null result means
    // nothing was imported.
    val made = Profiles.import(app.store, text, tr("Imported"))
    if (made != null) {
        // The {p} placeholder is replaced after tr, so the translated sentence keeps the profile
        // name in its own position.
        app.toast(tr("Imported the profile \u201c{p}\u201d").replace("{p}", made))
        return made
    }
    return null
}

/**
 * Empties the cached home feed.
 */
fun clearHome() { HomeCache.items.clear() }

/**
 * Chip and menu for switching, creating and inspecting profiles. [changed] runs only when the
 * active profile actually changes.
 */
@Composable
fun ProfilePicker(app: AppState, changed: () -> Unit) {
    val settings by app.store.settings.state.collectAsState()
    val profiles by app.store.profiles.state.collectAsState()
    val key = settings.profile
    // Recomputed when the active key or the stored profile list changes, so a new profile appears
    // in the menu right away.
    val names = remember(key, profiles) { Profiles.names(app.store) }
    var open by remember { mutableStateOf(false) }
    var naming by remember { mutableStateOf(false) }

    Box {
        // With only one profile the chip label is empty, leaving just the icon.
        Chip(
            false,
            { open = true },
            if (names.size > 1) profileLabel(settings.profile) else "",
            Sym.psychology.outline,
        )
        // Choosing the profile already active only closes the menu and does not call changed.
        DropdownMenu(open, { open = false }) {
            for (p in names) DropdownMenuItem(
                text = { Text(profileLabel(p)) },
                onClick = {
                    open = false
                    if (p != settings.profile) { Profiles.switch(app.store, p); changed() }
                },
                leadingIcon = {
                    if (p == settings.profile) Icon(Sym.check.outline, null)
                },
            )
            DropdownMenuItem(
                { Text(tr("New profile")) },
                { open = false; naming = true },
                leadingIcon = { Icon(Sym.add.outline, null) },
            )
            DropdownMenuItem(
                { Text(tr("What this profile has learned")) },
                { open = false; app.go(Screen.Learned) },
                leadingIcon = { Icon(Sym.psychology.outline, null) },
            )
        }
    }
    // A name already in the list is refused with a toast. Any other name is passed to
    // Profiles.switch, followed by changed.
    if (naming) NameDialog(tr("New profile"), "", { naming = false }) { name ->
        if (name in names) app.toast(tr("That name is already used"))
        else { Profiles.switch(app.store, name); changed() }
    }
}

/**
 * Chip and menu for choosing the region; an empty region follows the device.
 * [changed] runs after a new region is stored.
 */
@Composable
fun RegionPicker(app: AppState, changed: () -> Unit) {
    val settings by app.store.settings.state.collectAsState()
    var open by remember { mutableStateOf(false) }
    // The stored region wins, and an empty one falls back to the device; for example, "" with
    // device "de" shows "DE".
    val current = settings.region.ifEmpty { app.platform.deviceRegion() }.uppercase()

    Box {
        Chip(false, { open = true }, current, Sym.public.outline)
        DropdownMenu(open, { open = false }) {
            // Stores an empty region, so later reads follow the device region instead of a fixed
            // code.
            DropdownMenuItem(
                { Text("${tr("This device")} (${app.platform.deviceRegion().uppercase()})") },
                { open = false; app.store.settings.update { it.copy(region = "") }; changed() },
            )
            // A fixed list of region codes; each one is stored as written.
            for (r in listOf("US", "GB", "CA", "AU", "IN", "DE", "FR", "ES", "IT",
                "NL", "TR", "BR", "MX", "JP", "KR", "ID")) {
                DropdownMenuItem(
                    { Text("${Sys.countryName(r, InnerTube.hl)}  ·  $r") },
                    { open = false; app.store.settings.update { it.copy(region = r) }; changed() },
                )
            }
            DropdownMenuItem({ Text(tr("Settings")) }, { open = false; app.go(Screen.Settings) })
        }
    }
}

/**
 * Centered message with actions, capped at 420dp wide, used when a feed is turned off.
 */
@Composable
fun FeedOff(title: String, sub: String, actions: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier.widthIn(max = 420.dp).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Text(title, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
            Text(sub, Modifier.padding(top = 8.dp, bottom = 20.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
            actions()
        }
    }
}

/**
 * First-run topic choice. Selections stay local until Continue hands them to Learn.pickTopics and
 * then calls done.
 */
@Composable
fun TopicPicker(app: AppState, done: () -> Unit) {
    val picked = remember { mutableStateListOf<String>() }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(Modifier.widthIn(max = 640.dp).verticalScroll(rememberScrollState())
            .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            val profile by app.store.settings.state.collectAsState()
            // The profile chip appears only when a named profile is active. Switching clears the
            // home list and the recommender cache, and HomeScreen's profile-keyed state then
            // re-checks needsTopics.
            if (profile.profile.isNotEmpty()) {
                Box(Modifier.padding(bottom = 12.dp), contentAlignment = Alignment.TopStart) {
                    ProfilePicker(app) { clearHome(); app.rec.clearCache() }
                }
            }
            Text(tr("What do you like to watch?"),
                style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
            Text(tr("Pick a few topics to start. Your recommendations are worked out on this device, from what you watch - nothing leaves it."),
                Modifier.padding(top = 8.dp, bottom = 20.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                for (t in app.rec.topics) {
                    val on = t in picked
                    // Tapping a chip toggles its topic in the picked list, and the list change
                    // recomposes the chip as on or off.
                    FilterChip(on, { if (on) picked.remove(t) else picked.add(t) }, { Text(tr(t)) })
                }
            }
            // Continue is disabled until at least one topic is picked, so pickTopics never gets an
            // empty list from here.
            Button({
                Learn.pickTopics(app.store, picked.toList())
                done()
            }, Modifier.padding(top = 24.dp), enabled = picked.isNotEmpty()) {
                Text(tr("Continue"))
            }
            OutlinedButton({ app.go(Screen.Settings) }, Modifier.padding(top = 8.dp),
                border = BorderStroke(0.dp, MaterialTheme.colorScheme.background)) {
                Text(tr("Settings"))
            }
        }
    }
}

@Composable
fun LanguagePicker(app: AppState) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier.widthIn(max = 480.dp).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Logo(Modifier.padding(bottom = 24.dp))
            // The title is not passed through tr; this screen shows before any language is stored.
            Text("Language", style = MaterialTheme.typography.titleLarge)
            FlowRow(Modifier.padding(top = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                for ((code, label) in LANGS) {
                    // Storing a language code recomposes HomeScreen, which then shows Welcome
                    // because lang is no longer empty.
                    OutlinedButton({ app.store.settings.update { it.copy(lang = code) } }) {
                        Text(label)
                    }
                }
            }
        }
    }
}

/**
 * First-run screen that offers to import subscriptions exported from another app.
 */
@Composable
fun Welcome(app: AppState) {
    // Setting welcomed ends the first-run flow on both paths below.
    fun finish() { app.store.settings.update { it.copy(welcomed = true) } }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.widthIn(max = 560.dp).verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Logo(Modifier.padding(top = 16.dp, bottom = 24.dp))
            Text(tr("Bring your subscriptions"),
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center)
            Text(tr("Your channels are kept on this device, no account needed. Pick the file you exported from another app:"),
                Modifier.padding(top = 8.dp, bottom = 20.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)

            // Import instructions for each source; the YouTube line is shown untranslated.
            for ((name, how) in listOf(
                "YouTube" to "takeout.google.com \u2192 YouTube \u2192 subscriptions.csv",
                "NewPipe" to tr("Subscriptions \u2192 \u22ee \u2192 Export to \u2192 File"),
                "FreeTube" to tr("Settings \u2192 Data settings \u2192 Export subscriptions"),
                "Invidious" to tr("Settings \u2192 Import/Export \u2192 Export subscriptions"),
                "DaldeNo \u00b7 OPML" to tr("a DaldeNo backup, or any feed reader's OPML"),
            )) Column(
                Modifier.fillMaxWidth().padding(vertical = 4.dp)
                    .background(MaterialTheme.colorScheme.surfaceVariant,
                        RoundedCornerShape(12.dp))
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(name, style = MaterialTheme.typography.titleSmall)
                Text(how, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            }

            // welcomed is set only when importFile reports true, so on false the screen stays open
            // for another try.
            Button({ importFile(app) { if (it) finish() } },
                Modifier.padding(top = 20.dp).fillMaxWidth()) {
                Text(tr("Choose a file"))
            }
            // Skips the import and marks the first run as done.
            TextButton(::finish, Modifier.padding(top = 4.dp)) {
                Text(tr("Continue without importing"))
            }
        }
    }
}
