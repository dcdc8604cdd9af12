package com.example.dalnetec.data

import com.example.dalnetec.data.survey.RadialShotDraft
import com.example.dalnetec.data.survey.SurveyShotAddResult
import com.example.dalnetec.data.survey.TroxImportResult
import kotlinx.coroutines.flow.StateFlow

/**
 * Survey store of [stations] and [shots].
 */
interface SurveyRepository {
    /**
     * A StateFlow always holds a current list, so callers can read value for a snapshot or collect
     * it to follow changes.
     */
    val stations: StateFlow<List<SurveyStation>>
    /**
     * Each shot refers to its stations by id, and toStationId may be null.
     */
    val shots: StateFlow<List<SurveyShot>>

    /**
     * isReference and positionLocked default to false, so a station added without them is neither
     * reference nor locked.
     */
    suspend fun addStation(
        code: String,
        eastingM: Double,
        northingM: Double,
        altitudeM: Double,
        isReference: Boolean = false,
        positionLocked: Boolean = false,
        note: String? = null,
    ): String?

    /** Creates a shot; [lgM], [ldM], [htM], [bsM] and [radialVirtualArrivalCode] are optional. */
    suspend fun addShot(
        fromStationId: String,
        toStationId: String?,
        lengthM: Double,
        azimuthDeg: Double,
        clinoDeg: Double,
        note: String? = null,
        lgM: Double? = null,
        ldM: Double? = null,
        htM: Double? = null,
        bsM: Double? = null,
        radialVirtualArrivalCode: String? = null,
    ): SurveyShotAddResult

    /** Adds several radial shots from [fromStationId]. */
    suspend fun addRadialShotsBatch(fromStationId: String, drafts: List<RadialShotDraft>): SurveyShotAddResult

    /** Adds the reverse of the shot [originalShotId]. */
    suspend fun addInverseShot(originalShotId: String)

    /** Updates an existing station. */
    suspend fun updateStation(
        id: String,
        code: String,
        eastingM: Double,
        northingM: Double,
        altitudeM: Double,
        isReference: Boolean,
        positionLocked: Boolean,
        note: String?,
    ): Boolean

    /** Returns the id of the arrival station for [code], creating it if needed. */
    suspend fun resolveOrCreateArrivalStation(code: String): String?

    /** Id of the first station with [code], or null. */
    suspend fun findStationIdByCode(code: String): String?

    suspend fun deleteStation(id: String): Boolean

    suspend fun setReferenceStation(stationId: String)

    /**
     * Unlike deleteStation, this returns nothing, so callers cannot tell from the result whether a
     * shot was removed.
     */
    suspend fun deleteShot(id: String)

    /** Serializes the current project to Trox (.trox). */
    suspend fun exportTroxDocument(): String?

    /** Creates a new project from the Trox document. */
    suspend fun importTroxAsNewProject(
        documentUtf8: String,
        fallbackFileName: String? = null,
    ): TroxImportResult

    /** Current session: replaces the stations and shots with those of the Trox document. */
    suspend fun importTroxReplacingSurveyNetwork(documentUtf8: String): TroxImportResult
}
