/*
 * Checks that an opened SQLite database has every required table, the expected style columns in
 * polylines and the measurement columns in survey_shots, and that it passes SQLite's integrity
 * check. validateReadableDatabase runs these checks in a fixed order and reports only the first
 * failure as a ValidationResult.
 */
package com.example.dalnetec.data.db

import android.database.sqlite.SQLiteDatabase

object WorkDbSchema {

    val REQUIRED_TABLES = listOf(
        "projects",
        "layers",
        "topo_points",
        "polylines",
        "polyline_vertices",
        "plan_sketch_annotations",
        "profile_sketch_annotations",
        "survey_stations",
        "survey_shots",
    )

    private val POLYLINE_COLUMNS = listOf(
        "stroke_width_px",
        "fill_color_argb",
        "stroke_dashed",
    )

    private val SHOT_COLUMNS = listOf(
        "lg_m",
        "ld_m",
        "ht_m",
        "bs_m",
        "radial_virtual_arr",
    )

    enum class ValidationIssue {
        MISSING_TABLE,
        MISSING_COLUMN,
        INTEGRITY_FAILED,
    }

    data class ValidationResult(
        val issue: ValidationIssue? = null,
        val detail: String? = null,
    ) {
        /**
         * True only when no issue was recorded. Detail then holds the failing table name,
         * "table.column", or "integrity_check".
         */
        val ok: Boolean get() = issue == null
    }

    /**
     * Each check returns on its first failure, so a database missing both layers and
     * polylines.stroke_width_px reports MISSING_TABLE "layers". Tables are checked before columns,
     * so table_info never runs on an absent table here.
     */
    fun validateReadableDatabase(db: SQLiteDatabase): ValidationResult {
        for (table in REQUIRED_TABLES) {
            if (!tableExists(db, table)) {
                return ValidationResult(ValidationIssue.MISSING_TABLE, table)
            }
        }
        for (column in POLYLINE_COLUMNS) {
            if (!tableHasColumn(db, "polylines", column)) {
                return ValidationResult(ValidationIssue.MISSING_COLUMN, "polylines.$column")
            }
        }
        for (column in SHOT_COLUMNS) {
            if (!tableHasColumn(db, "survey_shots", column)) {
                return ValidationResult(ValidationIssue.MISSING_COLUMN, "survey_shots.$column")
            }
        }
        if (!integrityCheckOk(db)) {
            return ValidationResult(ValidationIssue.INTEGRITY_FAILED, "integrity_check")
        }
        return ValidationResult()
    }

    fun integrityCheckOk(db: SQLiteDatabase): Boolean =
        try {
            // A sound database yields a single row reading "ok", so comparing the first row is
            // enough. No rows or any exception, such as on a closed database, counts as failure.
            db.rawQuery("PRAGMA integrity_check", null).use { cursor ->
                if (!cursor.moveToFirst()) return@use false
                cursor.getString(0).equals("ok", ignoreCase = true)
            }
        } catch (e: Exception) {
            false
        }

    /**
     * Only sqlite_master entries of type 'table' match, so a view with the same name does not
     * count.
     */
    private fun tableExists(db: SQLiteDatabase, table: String): Boolean =
        db.rawQuery(
            "SELECT name FROM sqlite_master WHERE type='table' AND name=?",
            arrayOf(table),
        ).use { it.moveToFirst() }

    private fun tableHasColumn(db: SQLiteDatabase, table: String, column: String): Boolean =
        db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
            val nameIndex = cursor.getColumnIndex("name")
            while (cursor.moveToNext()) {
                if (nameIndex >= 0 && cursor.getString(nameIndex) == column) return true
            }
            false
        }
}
