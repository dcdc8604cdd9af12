/*
 * Builds the import/export screen. From it the user can export the current project as TroX, import
 * a TroX file into it, replace it from a TroX file, and export plan or profile drawings as SVG or
 * PNG. The current project id and the project list come from the flows on
 * AppContainer.projectRepository, and every action needs a non-null id. Import and replace open a
 * confirmation dialog first, and its confirm button starts a system document picker. The URI the
 * picker returns goes, in a coroutine, to importTroxFile or replaceTroxFile. The TroX helpers
 * receive a shared saveable message state, which the bottom of the screen shows as a status line.
 */
package com.example.dalnetec.ui.importexport

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.dalnetec.R
import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.theme.PocketTopoActionButtonColors
import com.example.dalnetec.theme.PocketTopoScreenTitle
import kotlinx.coroutines.launch

@Composable
fun ImportExportScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    // This is kept as a MutableState object rather than a delegated var so the same object can be
    // handed to the TroX helpers, and whatever they write into it shows up below the buttons.
    // rememberSaveable keeps the String? across configuration changes.
    val message = rememberSaveable { mutableStateOf<String?>(null) }
    // Both dialog flags are saveable, so an open confirmation dialog is shown again after
    // rotation.
    var showImportConfirm by rememberSaveable { mutableStateOf(false) }
    var showReplaceConfirm by rememberSaveable { mutableStateOf(false) }
    // A null id means no project is selected. That single condition disables every action button
    // and shows the red hints.
    val currentProjectId by AppContainer.projectRepository.currentProjectId
        .collectAsStateWithLifecycle()
    val projects by AppContainer.projectRepository.projects.collectAsStateWithLifecycle()
    // This is null when no project is selected or when the id is not found in the list. exportTrox
    // receives it as is, and the replace dialog substitutes a fallback label.
    val projectName = projects.find { it.id == currentProjectId }?.name
    // The text is resolved here during composition because the onClick lambdas below are not
    // composable and cannot call stringResource themselves.
    val requiresProjectText = stringResource(R.string.trox_need_project)

    // OpenDocument yields null when the user backs out of the picker, and nothing happens in that
    // case.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            // The coroutine belongs to the composition scope, so it is cancelled if this screen
            // leaves composition before the helper returns.
            scope.launch {
                importTroxFile(resources, context, uri, message)
            }
        }
    }
    // This is a separate launcher for the replace flow, so the same picker result reaches
    // replaceTroxFile instead of importTroxFile.
    val replaceLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            scope.launch {
                replaceTroxFile(resources, context, uri, message)
            }
        }
    }

    // The column scrolls because the three sections and their buttons can exceed the screen
    // height.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        PocketTopoScreenTitle(stringResource(R.string.screen_import_export_title))
        Text(
            text = stringResource(R.string.screen_import_export_body),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        HorizontalDivider(Modifier.padding(vertical = 8.dp))

        Text(
            text = stringResource(R.string.trox_section_title),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = stringResource(R.string.trox_section_body),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // This inline warning appears only while no project is selected and explains why the TroX
        // buttons are disabled.
        if (currentProjectId == null) {
            Text(
                text = requiresProjectText,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }

        // enabled already blocks taps without a project. The onClick repeats the null check and
        // shows the toast in that case, so no export starts with a null id.
        Button(
            onClick = {
                if (currentProjectId == null) {
                    Toast.makeText(context, requiresProjectText, Toast.LENGTH_LONG).show()
                } else {
                    scope.launch {
                        // Note the argument order: exportTrox takes context before resources,
                        // while the import helpers take resources first.
                        exportTrox(context, resources, projectName, message)
                    }
                }
            },
            enabled = currentProjectId != null,
            modifier = Modifier.fillMaxWidth(),
            colors = PocketTopoActionButtonColors.export(),
        ) {
            Text(stringResource(R.string.trox_export))
        }

        Button(
            onClick = {
                if (currentProjectId == null) {
                    Toast.makeText(context, requiresProjectText, Toast.LENGTH_LONG).show()
                } else {
                    // Import does not open the picker directly. It raises the confirmation dialog,
                    // and only that dialog's confirm button launches importLauncher.
                    showImportConfirm = true
                }
            },
            enabled = currentProjectId != null,
            modifier = Modifier.fillMaxWidth(),
            colors = PocketTopoActionButtonColors.import(),
        ) {
            Text(stringResource(R.string.trox_import))
        }

        Button(
            onClick = {
                if (currentProjectId == null) {
                    Toast.makeText(context, requiresProjectText, Toast.LENGTH_LONG).show()
                } else {
                    // Replace also goes through its own dialog. That dialog names the project
                    // about to be replaced before the picker opens.
                    showReplaceConfirm = true
                }
            },
            enabled = currentProjectId != null,
            modifier = Modifier.fillMaxWidth(),
            colors = PocketTopoActionButtonColors.import(),
        ) {
            Text(stringResource(R.string.trox_import_replace))
        }

        HorizontalDivider(Modifier.padding(vertical = 8.dp))

        Text(
            text = stringResource(R.string.plan_survey_svg_section_title),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = stringResource(R.string.plan_survey_svg_section_body),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // This warning uses the plan_survey_svg_need_project text, while the toast on these
        // buttons still shows requiresProjectText.
        if (currentProjectId == null) {
            Text(
                text = stringResource(R.string.plan_survey_svg_need_project),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }

        Button(
            onClick = {
                if (currentProjectId == null) {
                    Toast.makeText(context, requiresProjectText, Toast.LENGTH_LONG).show()
                } else {
                    scope.launch {
                        // The SVG and PNG helpers receive no message state, so they do not update
                        // the status line shown at the bottom of this screen.
                        exportPlanSvg(context, resources)
                    }
                }
            },
            enabled = currentProjectId != null,
            modifier = Modifier.fillMaxWidth(),
            colors = PocketTopoActionButtonColors.export(),
        ) {
            Text(stringResource(R.string.plan_survey_svg_export_plan_walls))
        }

        Button(
            onClick = {
                if (currentProjectId == null) {
                    Toast.makeText(context, requiresProjectText, Toast.LENGTH_LONG).show()
                } else {
                    scope.launch {
                        exportProfileSvg(context, resources)
                    }
                }
            },
            enabled = currentProjectId != null,
            modifier = Modifier.fillMaxWidth(),
            colors = PocketTopoActionButtonColors.export(),
        ) {
            Text(stringResource(R.string.profile_survey_svg_export_profile_walls))
        }

        HorizontalDivider(Modifier.padding(vertical = 8.dp))

        Text(
            text = stringResource(R.string.sketch_trace_png_section_title),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = stringResource(R.string.sketch_trace_png_section_body),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // The PNG section shows the same plan_survey_svg_need_project warning as the SVG section.
        if (currentProjectId == null) {
            Text(
                text = stringResource(R.string.plan_survey_svg_need_project),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }

        Button(
            onClick = {
                if (currentProjectId == null) {
                    Toast.makeText(context, requiresProjectText, Toast.LENGTH_LONG).show()
                } else {
                    scope.launch {
                        exportPlanPng(context, resources)
                    }
                }
            },
            enabled = currentProjectId != null,
            modifier = Modifier.fillMaxWidth(),
            colors = PocketTopoActionButtonColors.export(),
        ) {
            Text(stringResource(R.string.sketch_trace_png_export_plan))
        }

        Button(
            onClick = {
                if (currentProjectId == null) {
                    Toast.makeText(context, requiresProjectText, Toast.LENGTH_LONG).show()
                } else {
                    scope.launch {
                        exportProfilePng(context, resources)
                    }
                }
            },
            enabled = currentProjectId != null,
            modifier = Modifier.fillMaxWidth(),
            colors = PocketTopoActionButtonColors.export(),
        ) {
            Text(stringResource(R.string.sketch_trace_png_export_profile))
        }

        // The status line is rendered only when a helper has set a non-null message, and it stays
        // until the message is replaced.
        message.value?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }

    // The flag is cleared before the picker launches, so the dialog is already gone when the
    // picker returns. The MIME list starts with the XML types and ends with a wildcard, so any
    // file can still be picked.
    if (showImportConfirm) {
        AlertDialog(
            onDismissRequest = { showImportConfirm = false },
            title = { Text(stringResource(R.string.trox_import_confirm_title)) },
            text = { Text(stringResource(R.string.trox_import_confirm_message)) },
            confirmButton = {
                Button(
                    onClick = {
                        showImportConfirm = false
                        importLauncher.launch(
                            arrayOf(
                                "application/xml",
                                "text/xml",
                                "application/octet-stream",
                                "*/*",
                            ),
                        )
                    },
                    colors = PocketTopoActionButtonColors.import(),
                ) {
                    Text(stringResource(R.string.import_confirm_choose_file))
                }
            },
            dismissButton = {
                TextButton(onClick = { showImportConfirm = false }) {
                    Text(stringResource(R.string.project_cancel))
                }
            },
        )
    }

    // This also requires a current project. If the project is cleared while the flag is true, the
    // dialog disappears. It comes back if a project is selected again before the user dismisses
    // it.
    if (showReplaceConfirm && currentProjectId != null) {
        // The fallback label covers a selected id whose project is missing from the list. The
        // label is inserted into the confirmation message through the format argument.
        val projectLabel = projectName ?: stringResource(R.string.topbar_subtitle_no_project)
        AlertDialog(
            onDismissRequest = { showReplaceConfirm = false },
            title = { Text(stringResource(R.string.trox_import_replace_confirm_title)) },
            text = {
                Text(stringResource(R.string.trox_import_replace_confirm_message, projectLabel))
            },
            confirmButton = {
                Button(
                    onClick = {
                        showReplaceConfirm = false
                        replaceLauncher.launch(
                            arrayOf(
                                "application/xml",
                                "text/xml",
                                "application/octet-stream",
                                "*/*",
                            ),
                        )
                    },
                    colors = PocketTopoActionButtonColors.import(),
                ) {
                    // Confirming only opens the picker. Backing out of the picker returns a null
                    // URI, so replaceTroxFile is not called.
                    Text(stringResource(R.string.trox_import_replace_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { showReplaceConfirm = false }) {
                    Text(stringResource(R.string.project_cancel))
                }
            },
        )
    }
}
