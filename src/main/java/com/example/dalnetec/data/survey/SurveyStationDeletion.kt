package com.example.dalnetec.data.survey

import com.example.dalnetec.data.SurveyShot
import com.example.dalnetec.data.SurveyStation

/** Règles de suppression d’une station du plan. */
object SurveyStationDeletion {

    /**
     * Only shots with a destination count. Only the newest non-reference station can ever be
     * deleted; if it has such a leg, no station can.
     */
    fun hasOutgoingLeg(stationId: String, shots: List<SurveyShot>): Boolean =
        shots.any { it.fromStationId == stationId && it.toStationId != null }

    /** Id de la station qu'on peut réellement supprimer : la dernière créée, hors station de
     *  référence, qui n'est pas l'origine d'une liaison avec une station de destination. */
    fun deletableStationId(
        stations: List<SurveyStation>,
        shots: List<SurveyShot>,
    ): String? =
        stations
            .filter { !it.isReference }
            .maxByOrNull { it.createdAtEpochMillis }
            ?.takeIf { !hasOutgoingLeg(it.id, shots) }
            ?.id

    /** Vrai si [stationId] est la station supprimable (voir [deletableStationId]). */
    fun canDelete(
        stationId: String,
        stations: List<SurveyStation>,
        shots: List<SurveyShot>,
    ): Boolean = deletableStationId(stations, shots) == stationId
}
