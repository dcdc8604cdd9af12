package com.example.dalnetec.data.survey

import com.example.dalnetec.data.SurveyShot

object TroxExportSurvey {

    /** Nom d'arrivée Trox : code de la station d'arrivée, vide si le tir n'a pas de destination. */
    fun troxArrivalName(shot: SurveyShot, toStationCode: String?): String =
        when {
            // A shot with no destination stays empty even when a code is given.
            shot.toStationId == null -> ""
            toStationCode != null -> toStationCode
            else -> ""
        }
}
