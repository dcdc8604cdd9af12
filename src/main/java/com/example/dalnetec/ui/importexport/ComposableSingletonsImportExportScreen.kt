/*
 * Holds each label and dialog text as a composable lambda stored in a property, so callers can
 * pass the same lambda instance on every recomposition instead of building a new one. Each lambda
 * looks up its string resource when it is composed, not when the object is created, so the text
 * follows the current configuration's locale. Labels take a RowScope receiver, which matches the
 * content slot of Material 3 buttons. Titles and messages take no receiver.
 */
package com.example.dalnetec.ui.importexport

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.dalnetec.R

// Static button labels and dialog texts used by the import/export screen.
object ComposableSingletonsImportExportScreen {

    /**
     * The RowScope receiver fixes the type. A lambda without it could not be passed where button
     * content is expected.
     */
    internal val troxExportLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.trox_export))
    }

    internal val troxImportLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.trox_import))
    }

    internal val troxImportReplaceLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.trox_import_replace))
    }

    internal val planWallsSvgExportLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.plan_survey_svg_export_plan_walls))
    }

    internal val profileWallsSvgExportLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.profile_survey_svg_export_profile_walls))
    }

    internal val planPngExportLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.sketch_trace_png_export_plan))
    }

    internal val profilePngExportLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.sketch_trace_png_export_profile))
    }

    internal val chooseFileLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.import_confirm_choose_file))
    }

    /**
     * Shows the same string as replaceCancelLabel, but the two are separate instances,
     * so either can change without affecting the other.
     */
    internal val importCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.project_cancel))
    }

    /**
     * This has no receiver, so it fits slots typed as plain composable lambdas, such as a dialog
     * title, but not button content.
     */
    internal val troxImportConfirmTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.trox_import_confirm_title))
    }

    internal val troxImportConfirmMessage: @Composable () -> Unit = {
        Text(stringResource(R.string.trox_import_confirm_message))
    }

    internal val troxImportReplaceConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.trox_import_replace_confirm))
    }

    internal val replaceCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.project_cancel))
    }

    /**
     * Like the other titles, this has no receiver. Its string is looked up on each composition, so
     * editing that resource changes the text everywhere this lambda is shown.
     */
    internal val troxImportReplaceConfirmTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.trox_import_replace_confirm_title))
    }
}
