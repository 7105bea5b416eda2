/*
 * Holds ready-made composable content for home screen buttons, menu items and icons, built once in
 * a singleton so every caller gets the same lambda instance. Each text lambda calls tr when it is
 * composed, not when the object is created.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the home screen.
internal object HomeScreenSingletons {
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so these lambdas can
     * be passed straight in as button content.
     */
    val searchButtonContent: @Composable RowScope.() -> Unit = { Text(tr("Search")) }
    val subscriptionsTextButtonContent: @Composable RowScope.() -> Unit = { Text(tr("Subscriptions")) }

    val newProfileText: @Composable () -> Unit = {
        Text(tr("New profile"))
    }
    /**
     * A null content description gives this icon no accessibility label of its own.
     */
    val addIcon: @Composable () -> Unit = {
        Icon(Sym.add.outline, null)
    }

    val manageProfilesText: @Composable () -> Unit = {
        Text(tr("Manage profiles"))
    }

    val settingsIcon: @Composable () -> Unit = {
        Icon(Sym.settings.outline, null)
    }

    val otherText: @Composable () -> Unit = {
        Text(tr("Other..."))
    }

    val continueButtonContent: @Composable RowScope.() -> Unit = { Text(tr("Continue")) }

    val importSubscriptionsButtonContent: @Composable RowScope.() -> Unit = {
        Text(tr("Import subscriptions from another app"))
    }
    val chooseFileButtonContent: @Composable RowScope.() -> Unit = {
        Text(tr("Choose a file"))
    }

    val skipForNowButtonContent: @Composable RowScope.() -> Unit = {
        Text(tr("Skip for now"))
    }
}
