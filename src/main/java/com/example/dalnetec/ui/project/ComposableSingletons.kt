package com.example.dalnetec.ui.project

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.dalnetec.R

/**
 * Each value is created once when this object initializes and is then reused, so every composition
 * receives the same lambda instance.
 */
object ComposableSingletonsProjectsScreen {

  // Shared composable content slots (titles, labels, button texts and icons) used by the projects screen.
  object ProjectsScreenKt {
    /**
     * stringResource runs inside the lambda, so the text is looked up at composition time and
     * follows the current configuration.
     */
    internal val lambda_1578454089: @Composable () -> Unit = {
        Text(stringResource(R.string.project_name_label))
    }
    internal val lambda_899310162: @Composable () -> Unit = {
      Text(stringResource(R.string.project_duplicate_dialog_title))
    }
    /**
     * This renders the same label as lambda_1578454089, but the two are separate values, so
     * changing one leaves the other unchanged.
     */
    internal val lambda_1658139266: @Composable () -> Unit = {
      Text(stringResource(R.string.project_name_label))
    }
    internal val lambda_1901676129: @Composable () -> Unit = {
      Text(stringResource(R.string.project_name_placeholder))
    }
    /**
     * The RowScope receiver lets this content go into slots that lay it out in a Row, such as
     * button content.
     */
    internal val lambda_583998937: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.project_duplicate_confirm))
    }
    internal val lambda_591997911: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.project_cancel))
    }
    internal val lambda_1997338014: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.project_cancel))
    }
    internal val lambda_92637031: @Composable () -> Unit = {
      Text(stringResource(R.string.project_dialog_title))
    }
    internal val lambda_1841357472: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.project_create))
    }
    internal val lambda_123492686: @Composable () -> Unit = {
      Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.projects_fab_cd))
    }
    internal val lambda_858931122: @Composable () -> Unit = {
      Icon(Icons.Filled.ContentCopy, contentDescription = stringResource(R.string.cd_duplicate_project))
    }
    internal val lambda_802758775: @Composable () -> Unit = {
      Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.cd_delete_project))
    }
  }
}
