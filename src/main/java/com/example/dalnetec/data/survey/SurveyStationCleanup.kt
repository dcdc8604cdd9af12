package com.example.dalnetec.data.survey

import android.database.sqlite.SQLiteDatabase

/** Nettoyage des stations orphelines (plus aucun tir, hors station de référence).
 *  Les stations utilisées dans au moins un tir — origine ou destination — sont conservées. */
object SurveyStationCleanup {

    /** Supprime les stations non référencées par aucun [SurveyShot]. Retourne le nombre supprimé. */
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
