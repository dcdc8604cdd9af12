/*
 * Holds the radial survey screen's text labels as composable lambdas in a single object, so each
 * lambda is built once and can be passed by reference instead of written inline.
 */
package com.example.dalnetec.ui.survey

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.dalnetec.R

/**
 * Composable lambda constants for the content of [RadialSurveyScreen].
 *
 * The labels are resolved with `stringResource()`.
 */
internal object RadialSurveyScreenComposables {
    /**
     * The RowScope receiver matches Material3 button content slots; the string is looked up
     * whenever the lambda runs in composition, not when the object is created.
     */
    val backButtonText: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.radial_survey_back)) }
    /**
     * These have no receiver and fit label or header slots; the headers reuse the station legbook
     * strings.
     */
    val azimuthColumnLabel: @Composable () -> Unit =
        { Text(stringResource(R.string.stations_legbook_col_az)) }
    val longColumnLabel: @Composable () -> Unit = { Text(stringResource(R.string.stations_legbook_col_long)) }
    val pteColumnLabel: @Composable () -> Unit = { Text(stringResource(R.string.stations_legbook_col_pte)) }
    val fieldNoteOptionalLabel: @Composable () -> Unit =
        { Text(stringResource(R.string.stations_field_note_optional)) }
    val addToSeriesButtonText: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.radial_survey_add_to_series)) }
    val deleteRowButtonText: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.radial_survey_delete_row)) }
    val saveSeriesButtonText: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.radial_survey_save_series)) }
    /**
     * Uses the shared project cancel string.
     */
    val cancelButtonText: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.project_cancel)) }
}
