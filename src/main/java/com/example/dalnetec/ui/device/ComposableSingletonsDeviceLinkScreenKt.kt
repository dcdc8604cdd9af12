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

/**
 * Each property here is a lambda that captures no values, so one instance serves every
 * recomposition of the screen. Anything that depends on changing state must read it inside the
 * composable it calls, never through a captured variable.
 */
public object ComposableSingletonsDeviceLinkScreen {
  // 以下 Lambda 常量来自『设备连接配置页』(DeviceLinkScreen.kt)。

  internal val `lambda$1989646788`: @Composable LazyItemScope.() -> Unit = {
    Text(text = stringResource(id = R.string.device_link_section_mode), modifier =
        Modifier.Companion.padding(top = 12.dp, bottom = 8.dp), style = MaterialTheme.typography.titleMedium)
  }

  /**
   * A null content description makes accessibility services skip this arrow, so any spoken label
   * has to come from the content around it.
   */
  internal val `lambda$396071549`: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
  }

  /**
   * As with the back arrow, screen readers do not announce this icon.
   */
  internal val `lambda$1911194228`: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null)
  }

  internal val `lambda$-1520422660`: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.Companion.height(16.dp))
  }

  internal val `lambda$1537566879`: @Composable LazyItemScope.() -> Unit = {
    Text(text = stringResource(id = R.string.device_link_section_target), modifier = Modifier.Companion.padding(bottom = 8.dp), style = MaterialTheme.typography.titleMedium)
  }

  /**
   * The RowScope receiver means these label lambdas only fit slots that lay their content out in a
   * Row.
   */
  internal val `lambda$1430762248`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.device_link_forget_device))
  }

  internal val `lambda$2079236538`: @Composable LazyItemScope.() -> Unit = {
    Text(text = stringResource(id = R.string.device_link_scan_spp_hint), modifier = Modifier.Companion.padding(top = 4.dp), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  internal val `lambda$-34586344`: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.Companion.height(8.dp))
  }

  internal val `lambda$1181565832`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.device_link_open_calib_check))
  }

  internal val `lambda$1086553453`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.device_link_connect_bt))
  }

  /**
   * Only layout is passed in, so whatever the banner shows comes from state it reads itself.
   */
  internal val `lambda$-1003180417`: @Composable LazyItemScope.() -> Unit = {
    val modifier =
        Modifier.Companion.fillMaxWidth().padding(top = 8.dp)
    FieldDeviceErrorBanner(modifier = modifier)
  }

  internal val `lambda$278946035`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.device_link_log_publish))
  }

  internal val `lambda$-2046498216`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.device_link_trace_clear))
  }

  internal val `lambda$-313524093`: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider(modifier = Modifier.Companion.padding(vertical = 8.dp))
  }

  internal val `lambda$702066494`: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.Companion.height(8.dp))
  }
}
