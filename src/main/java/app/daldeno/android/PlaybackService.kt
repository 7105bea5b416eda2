package app.daldeno.android

import android.app.PendingIntent
import android.content.Intent
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession

/**
 * Host da [MediaLibrarySession] do Media3. A [CarLibrary] responde o browse
 * e a [CarPlayer] envolve o Exo do app.
 *
 * A sessao so e entregue quando o usuario esta autenticado.
 */
@OptIn(UnstableApi::class)
class PlaybackService : MediaLibraryService() {

    private var session: MediaLibrarySession? = null

    override fun onCreate() {
        super.onCreate()
        // Sem autenticacao o servico nao sobe a sessao.
        if (!SonicLoginActivity.isAuthenticated()) {
            // The session stays null, so onGetSession hands out nothing. onDestroy still reports
            // playbackAttached(false) without a matching true.
            stopSelf()
            return
        }
        // Pra onde cai o tap na notificacao de midia.
        val openPending = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        setMediaNotificationProvider(DefaultMediaNotificationProvider.Builder(this).build().apply {
            setSmallIcon(R.drawable.ic_notification)
        })
        val library = CarLibrary(this)
        val carPlayer = CarPlayer(this, tube.platform.androidPlayer.exo, library)
        session = MediaLibrarySession.Builder(this, carPlayer, library)
            .setSessionActivity(openPending)
            .build()
        // Paired with playbackAttached(false) in onDestroy.
        tube.platform.sessionMonitor.playbackAttached(true)
    }

    /**
     * Authentication is checked again for every controller, so a session built earlier is withheld
     * once the user is no longer authenticated.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? =
        if (SonicLoginActivity.isAuthenticated()) session else null

    /**
     * Ao fechar o app: com reproducao ativa e fila nao vazia o servico segue;
     * senao para o player e encerra o servico.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        val exo = session?.player
        // The service keeps running only if playback is requested and the queue has items. A
        // paused player or an empty queue stops it.
        if (exo == null || !exo.playWhenReady || exo.mediaItemCount == 0) {
            exo?.stop()
            stopSelf()
        }
    }

    override fun onDestroy() {
        session?.release()
        session = null
        tube.platform.sessionMonitor.playbackAttached(false)
        super.onDestroy()
    }
}
