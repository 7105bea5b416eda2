package app.daldeno.ui

import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.test.core.app.ApplicationProvider
import app.daldeno.android.TubeApp

/** The app's state behind the access gate on the stand-ins, [setup] applied, shown by App(state) without asking who's watching. */
fun openApp(rule: ComposeContentTestRule, setup: AppState.() -> Unit = {}): AppState {
    stubs.Stubs.start()
    val app = ApplicationProvider.getApplicationContext<TubeApp>().state
    app.setup()
    app.whoAsked = true
    rule.setContent { App(app) }
    return app
}
