package com.example.dalnetec.data.survey

import com.example.dalnetec.data.SurveyShot
import com.example.dalnetec.data.SurveyStation

/** Rules for deleting a station of the plan. */
object SurveyStationDeletion {

    /**
     * Only shots with a destination count. Only the newest non-reference station can ever be
     * deleted; if it has such a leg, no station can.
     */
    fun hasOutgoingLeg(stationId: String, shots: List<SurveyShot>): Boolean =
        shots.any { it.fromStationId == stationId && it.toStationId != null }

    /** Id of the station that can actually be deleted: the newest one, other than the reference
     *  station, that does not start a leg to a destination station. */
    fun deletableStationId(
        stations: List<SurveyStation>,
        shots: List<SurveyShot>,
    ): String? =
        stations
            .filter { !it.isReference }
            .maxByOrNull { it.createdAtEpochMillis }
            ?.takeIf { !hasOutgoingLeg(it.id, shots) }
            ?.id

    /** True if [stationId] is the deletable station (see [deletableStationId]). */
    fun canDelete(
        stationId: String,
        stations: List<SurveyStation>,
        shots: List<SurveyShot>,
    ): Boolean = deletableStationId(stations, shots) == stationId
}
