/*
 * Adds several radial shots from one station as a batch, all or nothing. Each draft is first
 * validated against the current project, then every row is inserted inside a single SQLite
 * transaction. Only after the commit are the project's derived data recomputed and the flows
 * refreshed. The result carries the id of the last inserted shot.
 */
package com.example.dalnetec.data

import android.content.ContentValues
import com.example.dalnetec.data.survey.RadialShotDraft
import com.example.dalnetec.data.survey.SurveyShotAddResult
import com.example.dalnetec.data.survey.SurveyShotValidationError
import com.example.dalnetec.data.survey.SurveyShotValidator
import java.util.UUID

internal suspend fun SqliteSurveyRepository.addRadialShotsBatchBody(
    drafts: List<RadialShotDraft>,
    fromStationId: String,
): SurveyShotAddResult {
    // An empty batch counts as success with an empty id, and it touches neither the database nor
    // the recompute.
    if (drafts.isEmpty()) return SurveyShotAddResult.Success("")
    val projectId = projectRepository.currentProjectId.value
        ?: return SurveyShotAddResult.Failure(SurveyShotValidationError.NO_ACTIVE_PROJECT)
    val db = readableDb()
    // Every draft is validated before anything is written, so one invalid draft fails the whole
    // batch with that draft's error and no row is inserted.
    for (d in drafts) {
        SurveyShotValidator.validate(
            projectId = projectId,
            stationExists = { id -> stationExistsInProject(db, projectId, id) },
            fromStationId = fromStationId,
            toStationId = null,
            lengthM = d.lengthM,
            azimuthDeg = d.azimuthDeg,
            clinoDeg = d.clinoDeg,
            lgM = null,
            ldM = null,
            htM = null,
            bsM = null,
            radialVirtualArrivalCode = d.virtualArrivalCode,
        )?.let {
            return SurveyShotAddResult.Failure(it)
        }
    }
    val wdb = writableDb()
    var lastId = ""
    val base = System.currentTimeMillis()
    wdb.beginTransaction()
    try {
        for ((i, d) in drafts.withIndex()) {
            val id = UUID.randomUUID().toString()
            lastId = id
            // A blank or whitespace-only arrival code is stored as NULL rather than as an empty
            // string.
            val radialArr = d.virtualArrivalCode.trim().takeIf { it.isNotEmpty() }
            val az = SurveyShotValidator.normalizeAzimuthDeg(d.azimuthDeg)
            val cv = ContentValues().apply {
                put("id", id)
                put("projectId", projectId)
                put("fromStationId", fromStationId)
                putNull("toStationId")
                put("length_m", d.lengthM)
                put("azimuth_deg", az)
                put("clino_deg", d.clinoDeg)
                putNull("lg_m")
                putNull("ld_m")
                putNull("ht_m")
                putNull("bs_m")
                if (radialArr != null) put("radial_virtual_arr", radialArr)
                else putNull("radial_virtual_arr")
                d.note?.let { put("note", it) }
                // Adding the index to one base timestamp keeps the batch order in the creation
                // times. For example, three drafts at base 1000 get 1000, 1001 and 1002.
                put("createdAtEpochMillis", base + i)
            }
            // insert returns -1 on failure. Returning here skips setTransactionSuccessful, so the
            // endTransaction in finally rolls back the rows already inserted for this batch.
            if (wdb.insert("survey_shots", null, cv) < 0) {
                return SurveyShotAddResult.Failure(SurveyShotValidationError.DATABASE_ERROR)
            }
        }
        wdb.setTransactionSuccessful()
    } finally {
        wdb.endTransaction()
    }
    // This runs only after a committed transaction, because a failed insert returns before
    // reaching it.
    recomputeAndPersist(projectId)
    refresh(projectId)
    return SurveyShotAddResult.Success(lastId)
}
