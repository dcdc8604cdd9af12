/*
 * Holds composable lambdas that each draw one localized text or icon for the projects screen. Each
 * is stored as a val, so every read returns the same lambda instance rather than building a new
 * one at each call site. Lambdas with a RowScope receiver fit slots whose content runs in a row,
 * such as Material 3 button content. The others take no receiver and fit slots like dialog titles,
 * text field labels and placeholders, or floating action button content. Each string is looked up
 * with stringResource during composition, so it follows the current configuration, such as the
 * locale.
 */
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

object ComposableSingletonsProjectsScreen {

  // Shared composable content slots (titles, labels, button texts and icons) used by the projects screen.
  object ProjectsScreenKt {
    internal val duplicateNameLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.project_name_label))
    }
    internal val duplicateDialogTitle: @Composable () -> Unit = {
      Text(stringResource(R.string.project_duplicate_dialog_title))
    }
    /**
     * This renders the same label as duplicateNameLabel, but the two are separate values, so
     * changing one leaves the other unchanged.
     */
    internal val newNameLabel: @Composable () -> Unit = {
      Text(stringResource(R.string.project_name_label))
    }
    internal val newNamePlaceholder: @Composable () -> Unit = {
      Text(stringResource(R.string.project_name_placeholder))
    }
    /**
     * The RowScope receiver matches the content parameter type of Material 3 buttons, so this
     * lambda can be passed there directly.
     */
    internal val duplicateConfirmText: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.project_duplicate_confirm))
    }
    /**
     * This shows the same string as newCancelText, but the two are separate values, so each
     * dialog's cancel text can be changed alone.
     */
    internal val duplicateCancelText: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.project_cancel))
    }
    internal val newCancelText: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.project_cancel))
    }
    internal val newDialogTitle: @Composable () -> Unit = {
      Text(stringResource(R.string.project_dialog_title))
    }
    internal val createText: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.project_create))
    }
    /**
     * The content description gives accessibility services a spoken label, since an icon on its
     * own carries no readable text.
     */
    internal val addProjectIcon: @Composable () -> Unit = {
      Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.projects_fab_cd))
    }
    internal val duplicateProjectIcon: @Composable () -> Unit = {
      Icon(Icons.Filled.ContentCopy, contentDescription = stringResource(R.string.cd_duplicate_project))
    }
    internal val deleteProjectIcon: @Composable () -> Unit = {
      Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.cd_delete_project))
    }
  }
}
