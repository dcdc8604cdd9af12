package com.example.dalnetec.data.survey

import android.database.sqlite.SQLiteDatabase

/** Removal of orphan stations (no shot left, other than the reference station).
 *  Stations used by at least one shot, as origin or destination, are kept. */
object SurveyStationCleanup {

    /** Deletes the stations that no [SurveyShot] refers to. Returns how many were deleted. */
    fun pruneOrphanStations(db: SQLiteDatabase, projectId: String): Int {
        // The IS NOT NULL filter matters: one NULL in a NOT IN list makes the test unknown for
        // every row, so nothing would be deleted.
        return db.compileStatement(
            """
            DELETE FROM survey_stations
            WHERE projectId = ?
              AND isReference = 0
              AND id NOT IN (
                  SELECT fromStationId FROM survey_shots WHERE projectId = ?
                  UNION
                  SELECT toStationId FROM survey_shots
                  WHERE projectId = ? AND toStationId IS NOT NULL
              )
            """.trimIndent()
        ).use { st ->
            st.bindString(1, projectId)
            // The same project id fills all three placeholders, keeping both subqueries limited to
            // this project's shots.
            st.bindString(2, projectId)
            st.bindString(3, projectId)
            st.executeUpdateDelete()
        }
    }
}
