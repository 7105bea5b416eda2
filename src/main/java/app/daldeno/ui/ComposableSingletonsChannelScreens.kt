/*
 * Keeps the channel screens' constant composable lambdas as single shared values, so screens hand
 * the same instance to slots instead of building new lambdas. The receiver type picks the slot:
 * RowScope ones fill button content rows, LazyItemScope ones are lazy list items, and plain ones
 * suit icon or title slots. Visible strings go through tr.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsChannelScreens {
  public val backIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Sym.arrowBack.outline, contentDescription = tr("Back"))
  }

  public val searchThisChannelText: @Composable () -> Unit = @Composable {
    Text(text = tr("Search this channel"))
  }

  public val searchIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Sym.search.outline, contentDescription = tr("Search"))
  }

  /**
   * Same icon as searchIcon; only the spoken description differs, naming the channel search.
   */
  public val searchThisChannelIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Sym.search.outline, contentDescription = tr("Search this channel"))
  }

  /**
   * The icon's description is null because the Text beside it already labels the button, so
   * accessibility services read the label once.
   */
  public val shareButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(
      imageVector = Sym.share.outline,
      contentDescription = null,
      modifier = Modifier.size(18.dp)
    )
    Text(
      text = tr("Share"),
      modifier = Modifier.padding(start = 6.dp),
      fontSize = 14.sp,
    )
  }

  public val busyItem: @Composable LazyItemScope.() -> Unit = @Composable {
    Busy()
  }

  public val playAllButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(
      imageVector = Sym.playArrow.fill,
      contentDescription = null,
      modifier = Modifier.size(18.dp)
    )
    Text(text = tr("Play all"), modifier = Modifier.padding(start = 4.dp))
  }

  public val viewAllButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text(text = tr("View all"))
  }

  public val postsBusyItem: @Composable LazyItemScope.() -> Unit = @Composable {
    Busy()
  }

  /**
   * A standalone icon without text, so unlike shareButtonContent it carries its own description.
   */
  public val shareIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Sym.share.outline,
      contentDescription = tr("Share"),
      modifier = Modifier.size(20.dp)
    )
  }

  public val linksHeading: @Composable LazyItemScope.() -> Unit = @Composable {
    Heading(tr("Links"), 16.dp)
  }
}
