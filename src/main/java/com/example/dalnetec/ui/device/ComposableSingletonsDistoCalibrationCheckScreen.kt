/*
 * Holds the calibration check screen's fixed text pieces as composable lambdas, created once and
 * reused, with labels for RowScope slots and a plain disclaimer.
 */
package com.example.dalnetec.ui.device

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.dalnetec.R

public object ComposableSingletonsDistoCalibrationCheckScreen {
  /**
   * Colored onSecondaryContainer, so it reads correctly only on a secondaryContainer-colored
   * surface, with 12dp padding on every side.
   */
  internal val disclaimerText: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.calib_check_disclaimer), modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onSecondaryContainer, style = MaterialTheme.typography.bodyMedium)
  }

  internal val restartLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.calib_check_restart))
  }

  internal val reanalyzeLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.calib_check_reanalyze))
  }
}
