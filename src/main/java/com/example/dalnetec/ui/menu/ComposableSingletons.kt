package com.example.dalnetec.ui.menu

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import com.example.dalnetec.R

// Shared composable label lambdas for the entries of the overflow menu.
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsPocketTopoOverflowMenu {

    /**
     * The first argument is the key that identifies this lambda's group across recompositions;
     * every entry needs a distinct key that never changes. The false marks it untracked, since the
     * label captures nothing and so never needs invalidating. The cast exposes the (Composer, Int)
     * signature that composable lambdas are called with.
     */
    internal val `lambda$-302024493` = composableLambdaInstance(
        -302024493, false, @Composable { OverflowMenuLabel(R.string.menu_projects) }) as Function2<Composer, Int, Unit>

    internal val `lambda$463067402` = composableLambdaInstance(
        463067402, false, @Composable { OverflowMenuLabel(R.string.menu_import_export) }) as Function2<Composer, Int, Unit>

    internal val `lambda$-1685333429` = composableLambdaInstance(
        -1685333429, false, @Composable { OverflowMenuLabel(R.string.menu_device_link) }) as Function2<Composer, Int, Unit>

    internal val `lambda$461233036` = composableLambdaInstance(
        461233036, false, @Composable { OverflowMenuLabel(R.string.menu_maintenance) }) as Function2<Composer, Int, Unit>

    internal val `lambda$-1687167795` = composableLambdaInstance(
        -1687167795, false, @Composable { OverflowMenuLabel(R.string.menu_settings) }) as Function2<Composer, Int, Unit>

    internal val `lambda$459398670` = composableLambdaInstance(
        459398670, false, @Composable { OverflowMenuLabel(R.string.menu_help) }) as Function2<Composer, Int, Unit>

    internal val `lambda$-1689002161` = composableLambdaInstance(
        -1689002161, false, @Composable { OverflowMenuLabel(R.string.menu_sync) }) as Function2<Composer, Int, Unit>

    internal val `lambda$457564304` = composableLambdaInstance(
        457564304, false, @Composable { OverflowMenuLabel(R.string.menu_licenses) }) as Function2<Composer, Int, Unit>

    internal val `lambda$-1690836527` = composableLambdaInstance(
        -1690836527, false, @Composable { OverflowMenuLabel(R.string.menu_detach_project) }) as Function2<Composer, Int, Unit>

    internal val `lambda$455729938` = composableLambdaInstance(
        455729938, false, @Composable { OverflowMenuLabel(R.string.menu_about) }) as Function2<Composer, Int, Unit>

    /**
     * Each property is created once with the object, so every menu render reuses the same lambda
     * instance.
     */
    internal val `lambda$161871438` = composableLambdaInstance(
        161871438, false, @Composable { OverflowMenuLabel(R.string.menu_debug_send_logs) }) as Function2<Composer, Int, Unit>
}
