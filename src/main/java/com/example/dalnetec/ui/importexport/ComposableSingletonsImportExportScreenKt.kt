package com.example.dalnetec.ui.importexport

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.dalnetec.R

// Static button labels and dialog texts used by the import/export screen.
object ComposableSingletonsImportExportScreenKt {

    /**
     * Each label is a val holding one lambda, so the same instance is passed on every
     * recomposition. stringResource resolves the text during composition, so it follows the
     * current locale. The RowScope receiver matches a Button content slot.
     */
    internal val `lambda$-676058720`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.trox_export))
    }

    internal val `lambda$1111793943`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.trox_import))
    }

    internal val `lambda$1813728536`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.trox_import_replace))
    }

    internal val `lambda$-1779304167`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.plan_survey_svg_export_plan_walls))
    }

    internal val `lambda$-1077369574`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.profile_survey_svg_export_profile_walls))
    }

    internal val `lambda$-375434981`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.sketch_trace_png_export_plan))
    }

    internal val `lambda$326499612`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.sketch_trace_png_export_profile))
    }

    internal val `lambda$1662048925`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.import_confirm_choose_file))
    }

    /**
     * Shows the same string as the later project_cancel label, but the two are separate instances,
     * so either can change without affecting the other.
     */
    internal val `lambda$-829803474`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.project_cancel))
    }

    /**
     * Has no RowScope receiver, so it fits slots that take a plain composable, such as a dialog
     * title or text.
     */
    internal val `lambda$862251017`: @Composable () -> Unit = {
        Text(stringResource(R.string.trox_import_confirm_title))
    }

    internal val `lambda$-1076288280`: @Composable () -> Unit = {
        Text(stringResource(R.string.trox_import_confirm_message))
    }

    internal val `lambda$-38166828`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.trox_import_replace_confirm))
    }

    internal val `lambda$1883428901`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.project_cancel))
    }

    internal val `lambda$155189568`: @Composable () -> Unit = {
        Text(stringResource(R.string.trox_import_replace_confirm_title))
    }
}
