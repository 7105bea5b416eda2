/*
 * Holds fixed composable lambdas for the offline screen, each rendering one text label passed
 * through tr. The lambdas are built once when the object initializes, and the public properties
 * hand out those same instances, so callers reuse them instead of allocating new lambdas on each
 * recomposition.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared, state-free composable lambdas used as button and label content on the offline screen. */
internal object ComposableSingletonsOffline {
    /**
     * The RowScope receiver matches the content parameter of Material button composables, so these
     * lambdas can be passed straight in as button content.
     */
    private val textButtonDownloadLambda: @Composable RowScope.() -> Unit = {
        Text(tr("Download"))
    }
    private val textButtonCancelLambda: @Composable RowScope.() -> Unit = {
        Text(tr("Cancel"))
    }
    /**
     * This one has no RowScope receiver, so it fits slots that take a plain composable lambda.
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
    /**
     * Renders the same label as the other Cancel lambda, but it is a separate instance with its
     * own public property.
     */
    private val textButtonCancelDialogLambda: @Composable RowScope.() -> Unit = {
        Text(tr("Cancel"))
    }

    /**
     * Initializers run top to bottom, so these must stay below the private fields they read.
     */
    val cancelButtonText: @Composable RowScope.() -> Unit = textButtonCancelLambda
    val downloadButtonText: @Composable RowScope.() -> Unit = textButtonDownloadLambda
    val downloadText: @Composable () -> Unit = downloadTextLambda
    val openButtonText: @Composable RowScope.() -> Unit = textButtonOpenLambda
    val changeButtonText: @Composable RowScope.() -> Unit = textButtonChangeLambda
    val cancelDialogButtonText: @Composable RowScope.() -> Unit = textButtonCancelDialogLambda
}
