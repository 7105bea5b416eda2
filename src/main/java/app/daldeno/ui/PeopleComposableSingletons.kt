/*
 * Keeps fixed composable lambdas, each drawing one Material3 Text whose string goes through tr.
 * Those with a RowScope receiver suit button content slots, and the rest suit label or title
 * slots. As object vals, each lambda is built once and the same instance is handed out on every
 * use.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Shared text lambdas for the PIN and add-person dialogs in People.kt.
object PeopleComposableSingletons {
  /**
   * tr runs inside the lambda body, so the text is looked up each time this composes, not when the
   * object is first loaded.
   */
  internal val pinOkText: @Composable RowScope.() -> Unit =       @Composable {
    androidx.compose.material3.Text(tr("OK"))
  }

  internal val pinCancelText: @Composable RowScope.() -> Unit =       @Composable {
    androidx.compose.material3.Text(tr("Cancel"))
  }

  internal val wrongPinText: @Composable () -> Unit =       @Composable {
    androidx.compose.material3.Text(tr("Wrong PIN"))
  }

  internal val pinLabelText: @Composable () -> Unit =       @Composable {
    androidx.compose.material3.Text(tr("PIN"))
  }

  internal val setPinOkText: @Composable RowScope.() -> Unit =       @Composable {
    androidx.compose.material3.Text(tr("OK"))
  }

  internal val removePinText: @Composable RowScope.() -> Unit =       @Composable {
    androidx.compose.material3.Text(tr("Remove PIN"))
  }

  internal val setPinCancelText: @Composable RowScope.() -> Unit =       @Composable {
    androidx.compose.material3.Text(tr("Cancel"))
  }

  /**
   * Same text as pinLabelText but a distinct instance, so changing one leaves the other as is.
   */
  internal val newPinLabelText: @Composable () -> Unit =       @Composable {
    androidx.compose.material3.Text(tr("PIN"))
  }

  internal val pinAgainLabelText: @Composable () -> Unit =       @Composable {
    androidx.compose.material3.Text(tr("PIN again"))
  }

  internal val addPersonConfirmText: @Composable RowScope.() -> Unit =       @Composable {
    androidx.compose.material3.Text(tr("Add"))
  }

  internal val addPersonCancelText: @Composable RowScope.() -> Unit =       @Composable {
    androidx.compose.material3.Text(tr("Cancel"))
  }

  internal val addPersonTitleText: @Composable () -> Unit =       @Composable {
    androidx.compose.material3.Text(tr("Add a person"))
  }
}
