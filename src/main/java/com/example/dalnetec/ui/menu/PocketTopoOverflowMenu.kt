/*
 * Builds a dropdown overflow menu in which most entries close the menu and then pass a fixed route
 * string to the caller's onNavigate callback. The detach and debug-log entries call their own
 * callbacks instead. The caller owns the open state: it passes expanded and must set it to false
 * inside onDismissRequest, which every item calls before its own action. Dividers split the
 * entries into groups. Every item label comes from OverflowMenuLabel, which resolves a string
 * resource and applies the menu title colour.
 */
package com.example.dalnetec.ui.menu

import androidx.annotation.StringRes
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.example.dalnetec.R
import com.example.dalnetec.theme.PocketTopoMenuColors

@Composable
fun PocketTopoOverflowMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    onNavigate: (String) -> Unit,
    hasActiveProject: Boolean,
    onDetachActiveProject: () -> Unit,
    onSendDebugLogs: () -> Unit
) {
    // Each label is a composable lambda for one string resource, passed into an item's text slot.
    val projectsLabel = @Composable {
        OverflowMenuLabel(R.string.menu_projects)
    }
    val importExportLabel = @Composable {
        OverflowMenuLabel(R.string.menu_import_export)
    }
    val deviceLinkLabel = @Composable {
        OverflowMenuLabel(R.string.menu_device_link)
    }
    val maintenanceLabel = @Composable {
        OverflowMenuLabel(R.string.menu_maintenance)
    }
    val settingsLabel = @Composable {
        OverflowMenuLabel(R.string.menu_settings)
    }
    val helpLabel = @Composable {
        OverflowMenuLabel(R.string.menu_help)
    }
    val syncLabel = @Composable {
        OverflowMenuLabel(R.string.menu_sync)
    }
    val licensesLabel = @Composable {
        OverflowMenuLabel(R.string.menu_licenses)
    }
    val detachProjectLabel = @Composable {
        OverflowMenuLabel(R.string.menu_detach_project)
    }
    val aboutLabel = @Composable {
        OverflowMenuLabel(R.string.menu_about)
    }
    val sendDebugLogsLabel = @Composable {
        OverflowMenuLabel(R.string.menu_debug_send_logs)
    }
    // DropdownMenu shows its items only while expanded is true, and calls onDismissRequest itself
    // on an outside tap or back press.
    DropdownMenu(expanded = expanded, onDismissRequest = onDismissRequest) {
        // Each onClick is remembered and keyed on the callbacks it captures, so recompositions
        // reuse the same lambda until one of those callbacks changes identity. The route strings
        // must match the destinations the caller's onNavigate understands.
        DropdownMenuItem(
            text = projectsLabel,
            onClick = remember(onDismissRequest, onNavigate) { { onDismissRequest(); onNavigate("projects") } },
        )
        DropdownMenuItem(
            text = importExportLabel,
            onClick = remember(onDismissRequest, onNavigate) { { onDismissRequest(); onNavigate("import_export") } },
        )
        DropdownMenuItem(
            text = deviceLinkLabel,
            onClick = remember(onDismissRequest, onNavigate) { { onDismissRequest(); onNavigate("device_link") } },
        )
        HorizontalDivider()
        DropdownMenuItem(
            text = maintenanceLabel,
            onClick = remember(onDismissRequest, onNavigate) { { onDismissRequest(); onNavigate("maintenance") } },
        )
        HorizontalDivider()
        DropdownMenuItem(
            text = settingsLabel,
            onClick = remember(onDismissRequest, onNavigate) { { onDismissRequest(); onNavigate("settings") } },
        )
        DropdownMenuItem(
            text = helpLabel,
            onClick = remember(onDismissRequest, onNavigate) { { onDismissRequest(); onNavigate("help") } },
        )
        HorizontalDivider()
        DropdownMenuItem(
            text = syncLabel,
            onClick = remember(onDismissRequest, onNavigate) { { onDismissRequest(); onNavigate("sync") } },
        )
        DropdownMenuItem(
            text = licensesLabel,
            onClick = remember(onDismissRequest, onNavigate) { { onDismissRequest(); onNavigate("licenses") } },
        )
        HorizontalDivider()
        // Only usable while a project is active.
        DropdownMenuItem(
            text = detachProjectLabel,
            onClick = remember(onDismissRequest, onDetachActiveProject) {
                {
                    // A disabled DropdownMenuItem ignores taps, so this lambda only runs while
                    // hasActiveProject is true. The dismiss still comes first, as in the other
                    // entries.
                    onDismissRequest()
                    onDetachActiveProject()
                }
            },
            enabled = hasActiveProject,
        )
        HorizontalDivider()
        DropdownMenuItem(
            text = aboutLabel,
            onClick = remember(onDismissRequest, onNavigate) { { onDismissRequest(); onNavigate("about") } },
        )
        DropdownMenuItem(
            text = sendDebugLogsLabel,
            onClick = remember(onDismissRequest, onSendDebugLogs) {
                {
                    // Unlike the navigation entries, this item passes no route and leaves the
                    // action entirely to onSendDebugLogs.
                    onDismissRequest()
                    onSendDebugLogs()
                }
            },
        )
    }
}

/**
 * Resolves labelRes with stringResource, so the label text follows the current configuration's
 * resources. Internal visibility lets other code in the same module reuse this styling.
 */
@Composable
internal fun OverflowMenuLabel(@StringRes labelRes: Int) {
    // The colour is read from PocketTopoMenuColors.title() during composition, so every label in
    // this menu shares one colour.
    Text(
        text = stringResource(labelRes),
        color = PocketTopoMenuColors.title(),
    )
}
