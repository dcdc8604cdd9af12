/*
 * Turns a SurveyShotValidationError into user-facing text in two steps: messageResId picks one
 * string resource per error value, and the two surveyShotValidationMessage functions resolve that
 * id, one through a Context for code outside composition and one through stringResource inside it.
 * Because both go through messageResId, the mapping lives in one place. errorOrNull pulls the
 * error out of a SurveyShotAddResult so callers can pass it straight to either message function.
 */
package com.example.dalnetec.ui.survey

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.dalnetec.R
import com.example.dalnetec.data.survey.SurveyShotAddResult
import com.example.dalnetec.data.survey.SurveyShotValidationError

/**
 * The when is an expression with no else branch, so it must name every error value; a newly added
 * value stops compilation until it gets a string here.
 */
@StringRes
fun SurveyShotValidationError.messageResId(): Int =
    when (this) {
        SurveyShotValidationError.NO_ACTIVE_PROJECT -> R.string.survey_shot_err_no_project
        SurveyShotValidationError.FROM_STATION_UNKNOWN -> R.string.survey_shot_err_from_unknown
        SurveyShotValidationError.TO_STATION_NOT_IN_PROJECT -> R.string.survey_shot_err_to_not_in_project
        SurveyShotValidationError.ARRIVAL_CODE_UNRESOLVED -> R.string.survey_shot_err_arrival_code
        SurveyShotValidationError.SAME_STATION -> R.string.survey_shot_err_same_station
        SurveyShotValidationError.LENGTH_NOT_POSITIVE -> R.string.survey_shot_err_length
        SurveyShotValidationError.AZIMUTH_INVALID -> R.string.survey_shot_err_azimuth
        SurveyShotValidationError.CLINO_OUT_OF_RANGE -> R.string.survey_shot_err_clino
        SurveyShotValidationError.PROFILE_DIMENSION_NEGATIVE -> R.string.survey_shot_err_profile
        SurveyShotValidationError.RADIAL_LABEL_REQUIRED -> R.string.survey_shot_err_radial_label
        SurveyShotValidationError.DATABASE_ERROR -> R.string.survey_shot_err_database
    }

/**
 * For callers outside composition, such as callbacks. Resolves the text against this Context's
 * current configuration.
 */
fun Context.surveyShotValidationMessage(error: SurveyShotValidationError): String =
    getString(error.messageResId())

@Composable
fun surveyShotValidationMessage(error: SurveyShotValidationError): String =
    stringResource(error.messageResId())

/**
 * Every result that is not a Failure, success included, yields null, so null means there is no
 * error to show.
 */
fun SurveyShotAddResult.errorOrNull(): SurveyShotValidationError? =
    (this as? SurveyShotAddResult.Failure)?.error
