/*
 * Resolves a station code to a station id in the current project, either reusing the matching row
 * or inserting a new station at the origin. After an insert, it asks the repository to recompute
 * and persist the project, then to refresh it, so the new station reaches derived data and
 * observers. A blank code or no current project gives null, as does a code that the count query
 * finds already in use.
 */
package com.example.dalnetec.data

import android.content.ContentValues
import android.database.DatabaseUtils
import java.util.UUID

internal class SqliteSurveyStationResolver(
    private val code: String,
    private val repository: SqliteSurveyRepository,
) {
    suspend fun resolve(): String? {
        // The code is trimmed before every query and before the insert, so " A1 " and "A1" resolve
        // to the same station.
        val c = code.trim()
        if (c.isBlank()) return null
        val pid = repository.projectRepository.currentProjectId.value ?: return null
        repository.readableDb().rawQuery(
            "SELECT id FROM survey_stations WHERE projectId = ? AND code = ? LIMIT 1",
            arrayOf(pid, c),
        ).use { cur ->
            if (cur.moveToFirst()) return cur.getString(0)
        }
        // Never create a second station with a code that is already in use.
        val exists = DatabaseUtils.longForQuery(
            repository.readableDb(),
            "SELECT COUNT(*) FROM survey_stations WHERE projectId = ? AND code = ?",
            arrayOf(pid, c),
        ) > 0L
        if (exists) return null
        val id = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val values = ContentValues().apply {
            put("id", id)
            put("projectId", pid)
            put("code", c)
            // A new station starts at coordinates 0, 0, 0, as neither a reference nor
            // position-locked.
            put("e_m", 0.0)
            put("n_m", 0.0)
            put("z_m", 0.0)
            put("isReference", 0)
            put("positionLocked", 0)
            put("createdAtEpochMillis", now)
        }
        repository.writableDb().insert("survey_stations", null, values)
        // The project is recomputed and persisted before the refresh, so the refreshed data
        // reflects the new station.
        repository.recomputeAndPersist(pid)
        repository.refresh(pid)
        return id
    }
}
