/*
 * Holds the device link screen's fixed, argument-free UI pieces as composable lambdas, each built
 * once when the object initializes and then reused, so every caller gets the same instance.
 * Lambdas with a LazyItemScope receiver fit lazy-list item blocks, RowScope ones fit row content
 * slots such as button labels, and the plain ones fill icon slots. None keep state. Text is
 * resolved from string resources during composition, so it follows the current locale. On-screen
 * order is set by whoever places these pieces.
 */
package com.example.dalnetec.ui.device

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.dalnetec.R
import com.example.dalnetec.disto.FieldDeviceErrorBanner

public object ComposableSingletonsDeviceLinkScreen {
  /**
   * A 12dp top and 8dp bottom padding space this heading from the item above, while
   * sectionTargetTitle has bottom padding only.
   */
  internal val sectionModeTitle: @Composable LazyItemScope.() -> Unit = {
    Text(text = stringResource(id = R.string.device_link_section_mode), modifier =
        Modifier.padding(top = 12.dp, bottom = 8.dp), style = MaterialTheme.typography.titleMedium)
  }

  /**
   * A null contentDescription marks the arrow as decorative, so accessibility services skip it and
   * the enclosing control must carry the label.
   */
  internal val backArrowIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
  }

  /**
   * AutoMirrored icons flip in right-to-left layouts, so this arrow points left there.
   */
  internal val forwardArrowIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null)
  }

  /**
   * 16dp gap, twice the 8dp of smallSpacer.
   */
  internal val largeSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(16.dp))
  }

  internal val sectionTargetTitle: @Composable LazyItemScope.() -> Unit = {
    Text(text = stringResource(id = R.string.device_link_section_target), modifier = Modifier.padding(bottom = 8.dp), style = MaterialTheme.typography.titleMedium)
  }

  /**
   * Only the text is set, so the enclosing row decides any icon and spacing.
   */
  internal val forgetDeviceLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.device_link_forget_device))
  }

  /**
   * bodySmall type with onSurfaceVariant color makes this a secondary hint, and the 4dp top
   * padding keeps it close to the item above.
   */
  internal val sppScanHint: @Composable LazyItemScope.() -> Unit = {
    Text(text = stringResource(id = R.string.device_link_scan_spp_hint), modifier = Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  internal val smallSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(8.dp))
  }

  internal val openCalibCheckLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.device_link_open_calib_check))
  }

  internal val connectLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.device_link_connect_bt))
  }

  /**
   * fillMaxWidth stretches the banner across the list width, and the padding adds only an 8dp top
   * inset.
   */
  internal val errorBanner: @Composable LazyItemScope.() -> Unit = {
    FieldDeviceErrorBanner(modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
  }

  internal val publishLogLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.device_link_log_publish))
  }

  internal val clearTraceLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.device_link_trace_clear))
  }

  /**
   * 8dp of padding sits above and below the divider.
   */
  internal val sectionDivider: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
  }

  /**
   * Same 8dp height as smallSpacer, but held as a separate lambda instance.
   */
  internal val secondSmallSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(8.dp))
  }
}
