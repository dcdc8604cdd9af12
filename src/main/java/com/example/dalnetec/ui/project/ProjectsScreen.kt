/*
 * Shows the projects held by ProjectsViewModel and sends user actions to its selectProject,
 * addProject, duplicateProject and removeProject methods. The project list and current id are
 * collected from the view model, while dialog state is kept in rememberSaveable variables that
 * belong to the screen. ProjectRow holds no state: ProjectsScreen gives it a formatted date, a
 * selected flag and three callbacks. The duplicate dialog is worked out again on every
 * recomposition from the stored source id and the latest list.
 */
package com.example.dalnetec.ui.project

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ControlPointDuplicate
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.dalnetec.R
import com.example.dalnetec.data.Project
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** "Projects" screen: list of projects; FAB → "name / create / cancel" dialog;
 *  tap → selection (primary border and "active" label for the current project);
 *  duplicate button → dialog with a proposed name; delete button (with no further
 *  confirmation). */
@Composable
fun ProjectsScreen(
    modifier: Modifier = Modifier,
    viewModel: ProjectsViewModel = viewModel { ProjectsViewModel() },
) {
    // Both flows are collected with lifecycle awareness, so collection pauses while the screen is
    // below STARTED, and each new emission recomposes the list and the selection highlight.
    val projects by viewModel.projects.collectAsStateWithLifecycle()
    val currentProjectId by viewModel.currentProjectId.collectAsStateWithLifecycle()
    // Resources are captured here because the duplicate callback runs outside composition, where
    // stringResource cannot be called.
    val resources = LocalResources.current
    // These four values use rememberSaveable, so an open dialog and its typed text survive
    // configuration changes and saved-state restoration.
    var showNewDialog by rememberSaveable { mutableStateOf(false) }
    var newProjectName by rememberSaveable { mutableStateOf("") }
    // A null id means no duplicate dialog is requested; a non-null id names the project being
    // copied.
    var duplicateSourceId by rememberSaveable { mutableStateOf<String?>(null) }
    var duplicateDraftName by rememberSaveable { mutableStateOf("") }
    // The formatter is remembered so it is built once, not on every recomposition. It always uses
    // French month names whatever the device locale, and it applies the default time zone.
    val dateFormat = remember { SimpleDateFormat("dd MMM yyyy · HH:mm", Locale.FRENCH) }

    Box(modifier = modifier.fillMaxSize()) {
        // The FAB sits outside this branch, so a new project can still be created while the list
        // is empty.
        if (projects.isEmpty()) {
            Text(
                stringResource(R.string.projects_empty),
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
        } else {
            // The FAB is declared after the list inside the same Box, so it is drawn on top of the
            // rows.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying items by id ties each row to its project's identity when the list changes
                // order or gains items. LazyColumn rejects duplicate keys, so ids must be unique
                // within the list.
                items(projects, key = { it.id }) { project ->
                    ProjectRow(
                        project = project,
                        dateLabel = dateFormat.format(Date(project.createdAtEpochMillis)),
                        selected = project.id == currentProjectId,
                        onSelect = { viewModel.selectProject(project.id) },
                        onDuplicate = {
                            duplicateSourceId = project.id
                            duplicateDraftName = resources.getString(
                                R.string.project_duplicate_default_name,
                                project.name,
                            )
                        },
                        onDelete = { viewModel.removeProject(project.id) },
                    )
                }
            }
        }
        // The name is cleared before the dialog opens, so a draft left by an earlier dismissal is
        // not shown again.
        FloatingActionButton(
            onClick = {
                newProjectName = ""
                showNewDialog = true
            },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
        ) {
            Icon(Icons.Default.Add, contentDescription = stringResource(R.string.projects_fab_cd))
        }
    }

    // Confirm stays disabled while the name is empty or only whitespace. The text is passed on
    // exactly as typed, with no trimming. Dismissing only hides the dialog; the FAB clears the
    // text on the next open.
    if (showNewDialog) {
        AlertDialog(
            onDismissRequest = { showNewDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.addProject(newProjectName)
                        showNewDialog = false
                    },
                    enabled = newProjectName.isNotBlank(),
                ) { Text(stringResource(R.string.project_create)) }
            },
            dismissButton = {
                TextButton(onClick = { showNewDialog = false }) {
                    Text(stringResource(R.string.project_cancel))
                }
            },
            title = { Text(stringResource(R.string.project_dialog_title)) },
            text = {
                OutlinedTextField(
                    value = newProjectName,
                    onValueChange = { newProjectName = it },
                    label = { Text(stringResource(R.string.project_name_label)) },
                    placeholder = { Text(stringResource(R.string.project_name_placeholder)) },
                    singleLine = true,
                )
            },
        )
    }

    // The duplicate dialog shows only while the source project still exists.
    val sourceId = duplicateSourceId
    // If the source project disappears, for example because it was deleted, the dialog hides but
    // duplicateSourceId and the draft keep their values.
    val sourceProject = if (sourceId != null) projects.firstOrNull { it.id == sourceId } else null
    if (sourceProject != null) {
        // Confirm, Cancel and an outside dismiss all reset both fields to null and empty, which
        // closes the dialog on the next recomposition.
        AlertDialog(
            onDismissRequest = {
                duplicateSourceId = null
                duplicateDraftName = ""
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.duplicateProject(sourceProject.id, duplicateDraftName)
                        duplicateSourceId = null
                        duplicateDraftName = ""
                    },
                    enabled = duplicateDraftName.isNotBlank(),
                ) { Text(stringResource(R.string.project_duplicate_confirm)) }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        duplicateSourceId = null
                        duplicateDraftName = ""
                    },
                ) { Text(stringResource(R.string.project_cancel)) }
            },
            title = { Text(stringResource(R.string.project_duplicate_dialog_title)) },
            text = {
                OutlinedTextField(
                    value = duplicateDraftName,
                    onValueChange = { duplicateDraftName = it },
                    label = { Text(stringResource(R.string.project_name_label)) },
                    singleLine = true,
                )
            },
        )
    }
}

/**
 * Draws one project as a card. A clickable area on the left holds the name, the date and an
 * optional active label, and the duplicate and delete buttons on the right report back only
 * through their callbacks.
 */
@Composable
private fun ProjectRow(
    project: Project,
    dateLabel: String,
    selected: Boolean,
    onSelect: () -> Unit,
    onDuplicate: () -> Unit,
    onDelete: () -> Unit,
) {
    // The description is read while composing because the semantics block below is not a
    // composable scope.
    val descSelect = stringResource(R.string.cd_select_project)
    // Unselected rows get no border at all, not a transparent one, so the card shows its default
    // outline.
    val rowBorder = if (selected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
        border = rowBorder,
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Only this inner row takes the selection click. Its weight fills the width left over
            // after the two icon buttons, so taps on those buttons never select the project.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClick = onSelect)
                    .semantics { contentDescription = descSelect }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Giving the text column weight 1 pushes the active label to the right edge of the
                // clickable area.
                Column(modifier = Modifier.weight(1f)) {
                    Text(project.name, style = MaterialTheme.typography.titleMedium)
                    Text(
                        dateLabel,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The label appears only on the current project, adding to the primary border set
                // on the card.
                if (selected) {
                    Text(
                        stringResource(R.string.project_active_badge),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
            }
            // This only hands the row's callback on; in ProjectsScreen that callback opens the
            // duplicate dialog with a suggested name built from the format resource and the
            // project name.
            IconButton(onClick = onDuplicate) {
                Icon(
                    Icons.Default.ControlPointDuplicate,
                    contentDescription = stringResource(R.string.cd_duplicate_project),
                )
            }
            // The delete callback calls removeProject at once. If this project is the source of an
            // open duplicate dialog, that dialog then disappears.
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.cd_delete_project))
            }
        }
    }
}
