package app.daldeno.android

import android.app.Application

import app.daldeno.data.Settings
import app.daldeno.data.Store
import app.daldeno.ui.AppState

/** Minimal service locator: one AppState + Store for the whole process. */
class TubeApp : Application() {
    lateinit var platform: AndroidPlatform
        private set

    /**
     * Must not be read before onCreate has assigned platform.
     */
    val state: AppState by lazy { AppState(platform, Store(platform.dataDir, Settings(version = 3))) }

    override fun onCreate() {
        super.onCreate()
        platform = AndroidPlatform(this)
    }
}
