package app.daldeno.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared, state-free composable lambdas used as button and label content on the offline screen. */
internal object ComposableSingletonsOffline {
    private val textButtonDownloadLambda: @Composable RowScope.() -> Unit = {
        Text(tr("Download"))
    }
    private val textButtonCancelLambda: @Composable RowScope.() -> Unit = {
        Text(tr("Cancel"))
    }
    /**
     * Has no RowScope receiver, so it fits plain composable slots rather than button content.
     */
    private val downloadTextLambda: @Composable () -> Unit = {
        Text(tr("Download"))
    }
    private val textButtonOpenLambda: @Composable RowScope.() -> Unit = {
        Text(tr("Open"))
    }
    private val textButtonChangeLambda: @Composable RowScope.() -> Unit = {
        Text(tr("Change"))
    }
    private val textButtonCancelDialogLambda: @Composable RowScope.() -> Unit = {
        Text(tr("Cancel"))
    }

    /**
     * Object properties initialize in declaration order, so these aliases must stay below the
     * private lambdas; moved above, they would read null. Each field returns the same instance on
     * every read.
     */
    val lambda639386436: @Composable RowScope.() -> Unit = textButtonCancelLambda
    val lambda610886146: @Composable RowScope.() -> Unit = textButtonDownloadLambda
    val lambda1716433641: @Composable () -> Unit = downloadTextLambda
    val lambda1998426408: @Composable RowScope.() -> Unit = textButtonOpenLambda
    val lambda273407297: @Composable RowScope.() -> Unit = textButtonChangeLambda
    val lambda2076151777: @Composable RowScope.() -> Unit = textButtonCancelDialogLambda
}
