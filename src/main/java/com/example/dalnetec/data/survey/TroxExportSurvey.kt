package com.example.dalnetec.data.survey

import com.example.dalnetec.data.SurveyShot

object TroxExportSurvey {

    /** Trox arrival name: the arrival station's code, empty if the shot has no destination. */
    fun troxArrivalName(shot: SurveyShot, toStationCode: String?): String =
        when {
            // A shot with no destination stays empty even when a code is given.
            shot.toStationId == null -> ""
            toStationCode != null -> toStationCode
            else -> ""
        }
}
