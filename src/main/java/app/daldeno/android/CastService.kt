/*
 * Starts and stops a foreground service that keeps the device awake on the network for a cast
 * session. The companion's set either sends a start intent carrying the device name or stops the
 * service. Each start command rebuilds the notification, enters the foreground, acquires any lock
 * not yet held and reports the cast as attached. The notification's stop action sends this service
 * an intent that ends the cast session, and onDestroy reports the detach and frees both locks.
 */
package app.daldeno.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.daldeno.ui.CastDevice
import app.daldeno.ui.tr

/**
 * Foreground service that holds a wake lock and a Wi-Fi lock while the app
 * is casting, with a notification that can stop the cast.
 */
class CastService : Service() {

    /**
     * Null means the lock is not held; each lock is created at most once per service instance, so
     * repeated start commands only refresh the notification.
     */
    private var wake: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == STOP) {
            // stop the cast session on the main thread; the locks are
            // released in onDestroy
            Handler(mainLooper).post {
                try { tube.state.casting.stop() } catch (_: Throwable) {}
            }
            stopSelf()
            // START_NOT_STICKY means the system does not recreate the service after its process is
            // killed.
            return START_NOT_STICKY
        }

        // A start intent without a name leaves the device part of the title blank, e.g. "Playing
        // on ".
        val name = intent?.getStringExtra("name").orEmpty()
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= 26)
            nm?.createNotificationChannel(
                NotificationChannel(CHANNEL, tr("Cast"), NotificationManager.IMPORTANCE_LOW)
            )
        // Request codes 1 and 2 keep the open and stop PendingIntents distinct, and
        // FLAG_UPDATE_CURRENT lets a later start reuse them.
        val open = PendingIntent.getActivity(
            this, 1,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Tapping this action re-enters onStartCommand with the STOP action on this same service.
        val stop = PendingIntent.getService(
            this, 2,
            Intent(this, CastService::class.java).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val note = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(tr("Playing on {d}").replace("{d}", name))
            .setContentText(try { tube.state.playback.video?.title } catch (_: Throwable) { null } ?: "")
            .setContentIntent(open)
            .addAction(0, tr("Stop casting"), stop)
            .setOngoing(true)
            .setSilent(true)
            .build()

        try {
            // a refused foreground start must not crash the service
            if (Build.VERSION.SDK_INT >= 29) startForeground(
                ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
            ) else startForeground(ID, note)
        } catch (_: Exception) {}

        // Both locks are not reference counted, so the single release in onDestroy frees them
        // however many times start ran.
        if (wifi == null) try {
            wifi = (applicationContext.getSystemService(WIFI_SERVICE) as WifiManager)
                .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "daldeno:cast")
                .apply { setReferenceCounted(false); acquire() }
        } catch (_: Throwable) {}
        // held for at most six hours
        if (wake == null) try {
            wake = (getSystemService(POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "daldeno:cast")
                .apply { setReferenceCounted(false); acquire(6 * 60 * 60 * 1000L) }
        } catch (_: Throwable) {}

        // This is reported again on every start that is not a stop, not only the first.
        tube.platform.sessionMonitor.castAttached(true)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The detach is reported before the locks are released.
        tube.platform.sessionMonitor.castAttached(false)
        try { wifi?.release() } catch (_: Throwable) {}
        try { wake?.release() } catch (_: Throwable) {}
        wifi = null; wake = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "cast"
        private const val ID = 7
        private const val STOP = "app.daldeno.CAST_STOP"

        /** Starts the service for the given device, or stops it when there is none. */
        fun set(ctx: Context, d: CastDevice?) {
            val i = Intent(ctx, CastService::class.java)
            if (d == null) {
                try { ctx.stopService(i) } catch (_: Throwable) {}
                return
            }
            i.putExtra("name", d.name)
            // Any failure to start the service is swallowed, so casting goes on without the locks.
            try { ContextCompat.startForegroundService(ctx, i) } catch (_: Throwable) {}
        }
    }
}
