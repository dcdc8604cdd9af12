package com.example.dalnetec.ui.menu

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import com.example.dalnetec.R

// Shared composable label lambdas for the entries of the overflow menu.
object ComposableSingletonsPocketTopoOverflowMenu {

    /**
     * The first argument is the key that identifies this lambda's group across recompositions;
     * every entry needs a distinct key that never changes. The false marks it untracked, since the
     * label captures nothing and so never needs invalidating.
     */
    internal val projectsLabel = composableLambdaInstance(
        -302024493, false, @Composable { OverflowMenuLabel(R.string.menu_projects) })

    internal val importExportLabel = composableLambdaInstance(
        463067402, false, @Composable { OverflowMenuLabel(R.string.menu_import_export) })

    internal val deviceLinkLabel = composableLambdaInstance(
        -1685333429, false, @Composable { OverflowMenuLabel(R.string.menu_device_link) })

    internal val maintenanceLabel = composableLambdaInstance(
        461233036, false, @Composable { OverflowMenuLabel(R.string.menu_maintenance) })

    internal val settingsLabel = composableLambdaInstance(
        -1687167795, false, @Composable { OverflowMenuLabel(R.string.menu_settings) })

    internal val helpLabel = composableLambdaInstance(
        459398670, false, @Composable { OverflowMenuLabel(R.string.menu_help) })

    internal val syncLabel = composableLambdaInstance(
        -1689002161, false, @Composable { OverflowMenuLabel(R.string.menu_sync) })

    internal val licensesLabel = composableLambdaInstance(
        457564304, false, @Composable { OverflowMenuLabel(R.string.menu_licenses) })

    internal val detachProjectLabel = composableLambdaInstance(
        -1690836527, false, @Composable { OverflowMenuLabel(R.string.menu_detach_project) })

    internal val aboutLabel = composableLambdaInstance(
        455729938, false, @Composable { OverflowMenuLabel(R.string.menu_about) })

    /**
     * Each property is created once with the object, so every menu render reuses the same lambda
     * instance.
     */
    internal val sendDebugLogsLabel = composableLambdaInstance(
        161871438, false, @Composable { OverflowMenuLabel(R.string.menu_debug_send_logs) })
}
