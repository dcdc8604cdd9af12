/*
 * Shows a scrollable menu of a title, two explanatory paragraphs and three full-width buttons,
 * each navigating to a fixed route string through the controller read from the composition local.
 * The first button is tonal and the other two outlined, so maintenance gets more visual weight.
 */
package com.example.dalnetec.ui.files

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.example.dalnetec.R
import com.example.dalnetec.navigation.LocalNavController
import com.example.dalnetec.theme.PocketTopoScreenTitle
import com.example.dalnetec.ui.core.ScrollableScreenColumn

/**
 * Files and data menu: opens maintenance, import/export and projects.
 */
@Composable
fun FilesScreen(modifier: Modifier = Modifier) {
    // Read from LocalNavController, so this screen needs a provider of that local above it, and
    // the route strings below must match destinations registered in that graph.
    val nav = LocalNavController.current
    ScrollableScreenColumn(modifier) {
        PocketTopoScreenTitle(stringResource(R.string.screen_files_title))
        Text(
            stringResource(R.string.files_intro),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            stringResource(R.string.files_hint_actions),
            style = MaterialTheme.typography.bodyMedium,
        )
        FilledTonalButton(
            onClick = { nav.navigate("maintenance") { launchSingleTop = true } },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.files_btn_maintenance))
        }
        OutlinedButton(
            onClick = { nav.navigate("import_export") { launchSingleTop = true } },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.files_btn_import_export))
        }
        OutlinedButton(
            onClick = { nav.navigate("projects") { launchSingleTop = true } },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.files_btn_projects))
        }
    }
}
