/*
 * Holds the dismiss button label as a shared composable lambda that shows the localized dismiss
 * string inside a RowScope.
 */
package com.example.dalnetec.disto

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.dalnetec.R

object ComposableSingletonsFieldDeviceErrorUi {
  
  // Label content of the dismiss TextButton
  internal val dismissButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.field_device_err_dismiss))
  }
  
}
