/*
 * Creates and alters the work database schema through SQL helpers that the open helper's creation
 * and upgrade steps in WorkDb call in turn. Every create statement uses IF NOT EXISTS, so running
 * it again on a database that already has the table or index changes nothing. This lets creation
 * and upgrade share the same helpers. Column additions first read the table's columns and alter
 * only when the column is absent. SQLite's ALTER TABLE cannot change a column's NOT NULL rule, so
 * the shot table is instead copied into a new one.
 */
@file:JvmName("WorkDbKt")

package com.example.dalnetec.data.db

import android.database.sqlite.SQLiteDatabase

private fun sqliteTableHasColumn(db: SQLiteDatabase, table: String, column: String): Boolean {
    db.rawQuery("PRAGMA table_info($table)", null).use { c ->
        val nameIdx = c.getColumnIndex("name")
        while (c.moveToNext()) {
            if (nameIdx >= 0 && c.getString(nameIdx) == column) return true
        }
    }
    return false
}

/**
 * Lets an upgrade step run on a table that already has the column. For example, a version 1
 * database gets polylines from createTopoTables with stroke_width_px already in it, so the version
 * 7 step finds the column and skips its ALTER. alterSql is run as given, so it must add the same
 * column that column names.
 */
internal fun addColumnIfMissing(db: SQLiteDatabase, table: String, column: String, alterSql: String) {
    if (!sqliteTableHasColumn(db, table, column)) {
        db.execSQL(alterSql)
    }
}

internal fun createProjectsTable(db: SQLiteDatabase) {
    db.execSQL(
        """
CREATE TABLE IF NOT EXISTS projects (
    id TEXT NOT NULL PRIMARY KEY,
    name TEXT NOT NULL,
    createdAtEpochMillis INTEGER NOT NULL
)
            """.trimIndent(),
    )
}

/**
 * Deleting a project cascades to its layers, points and polylines. Deleting a layer only sets
 * layerId to NULL on its points and polylines.
 */
internal fun createTopoTables(db: SQLiteDatabase) {
    db.execSQL(
        """
CREATE TABLE IF NOT EXISTS layers (
    id TEXT NOT NULL PRIMARY KEY,
    projectId TEXT NOT NULL,
    name TEXT NOT NULL,
    sortOrder INTEGER NOT NULL,
    colorArgb INTEGER NOT NULL,
    visible INTEGER NOT NULL,
    FOREIGN KEY (projectId) REFERENCES projects(id) ON DELETE CASCADE
)
            """.trimIndent(),
    )
    db.execSQL(
        """
CREATE TABLE IF NOT EXISTS topo_points (
    id TEXT NOT NULL PRIMARY KEY,
    projectId TEXT NOT NULL,
    layerId TEXT,
    name TEXT NOT NULL,
    lat REAL NOT NULL,
    lon REAL NOT NULL,
    alt REAL,
    note TEXT,
    createdAtEpochMillis INTEGER NOT NULL,
    FOREIGN KEY (projectId) REFERENCES projects(id) ON DELETE CASCADE,
    FOREIGN KEY (layerId) REFERENCES layers(id) ON DELETE SET NULL
)
            """.trimIndent(),
    )
    // The stroke width, fill and dashed columns have the same types and defaults as the ALTERs in
    // the upgrade steps, so new and upgraded tables agree.
    db.execSQL(
        """
CREATE TABLE IF NOT EXISTS polylines (
    id TEXT NOT NULL PRIMARY KEY,
    projectId TEXT NOT NULL,
    layerId TEXT,
    name TEXT NOT NULL,
    closed INTEGER NOT NULL,
    stroke_width_px REAL NOT NULL DEFAULT 3,
    fill_color_argb INTEGER,
    stroke_dashed INTEGER NOT NULL DEFAULT 0,
    createdAtEpochMillis INTEGER NOT NULL,
    FOREIGN KEY (projectId) REFERENCES projects(id) ON DELETE CASCADE,
    FOREIGN KEY (layerId) REFERENCES layers(id) ON DELETE SET NULL
)
            """.trimIndent(),
    )
    // Keyed by (polylineId, seq), so each position in a polyline holds at most one vertex.
    // Deleting the polyline removes its vertices.
    db.execSQL(
        """
CREATE TABLE IF NOT EXISTS polyline_vertices (
    polylineId TEXT NOT NULL,
    seq INTEGER NOT NULL,
    lat REAL NOT NULL,
    lon REAL NOT NULL,
    PRIMARY KEY (polylineId, seq),
    FOREIGN KEY (polylineId) REFERENCES polylines(id) ON DELETE CASCADE
)
            """.trimIndent(),
    )
}

/**
 * Same columns as the profile annotation table. e1 and n1 are required, while e2 and n2 may be
 * NULL.
 */
internal fun createPlanSketchAnnotationsTable(db: SQLiteDatabase) {
    db.execSQL(
        """
CREATE TABLE IF NOT EXISTS plan_sketch_annotations (
    id TEXT NOT NULL PRIMARY KEY,
    projectId TEXT NOT NULL,
    kind TEXT NOT NULL,
    e1 REAL NOT NULL,
    n1 REAL NOT NULL,
    e2 REAL,
    n2 REAL,
    label TEXT NOT NULL,
    createdAtEpochMillis INTEGER NOT NULL,
    FOREIGN KEY (projectId) REFERENCES projects(id) ON DELETE CASCADE
)
        """.trimIndent(),
    )
}

internal fun createProfileSketchAnnotationsTable(db: SQLiteDatabase) {
    db.execSQL(
        """
CREATE TABLE IF NOT EXISTS profile_sketch_annotations (
    id TEXT NOT NULL PRIMARY KEY,
    projectId TEXT NOT NULL,
    kind TEXT NOT NULL,
    e1 REAL NOT NULL,
    n1 REAL NOT NULL,
    e2 REAL,
    n2 REAL,
    label TEXT NOT NULL,
    createdAtEpochMillis INTEGER NOT NULL,
    FOREIGN KEY (projectId) REFERENCES projects(id) ON DELETE CASCADE
)
        """.trimIndent(),
    )
}

internal fun createSurveyTables(db: SQLiteDatabase) {
    db.execSQL(
        """
CREATE TABLE IF NOT EXISTS survey_stations (
    id TEXT NOT NULL PRIMARY KEY,
    projectId TEXT NOT NULL,
    code TEXT NOT NULL,
    e_m REAL NOT NULL,
    n_m REAL NOT NULL,
    z_m REAL NOT NULL,
    isReference INTEGER NOT NULL DEFAULT 0,
    positionLocked INTEGER NOT NULL DEFAULT 0,
    note TEXT,
    createdAtEpochMillis INTEGER NOT NULL,
    FOREIGN KEY (projectId) REFERENCES projects(id) ON DELETE CASCADE
)
            """.trimIndent(),
    )
    // A station code can appear only once per project. Inserting a second station with the same
    // code in the same project fails.
    db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS ux_survey_station_project_code\nON survey_stations(projectId, code)")
    // toStationId may be NULL. Deleting either the start or the arrival station deletes the shot.
    db.execSQL(
        """
CREATE TABLE IF NOT EXISTS survey_shots (
    id TEXT NOT NULL PRIMARY KEY,
    projectId TEXT NOT NULL,
    fromStationId TEXT NOT NULL,
    toStationId TEXT,
    length_m REAL NOT NULL,
    azimuth_deg REAL NOT NULL,
    clino_deg REAL NOT NULL,
    lg_m REAL,
    ld_m REAL,
    ht_m REAL,
    bs_m REAL,
    radial_virtual_arr TEXT,
    note TEXT,
    createdAtEpochMillis INTEGER NOT NULL,
    FOREIGN KEY (projectId) REFERENCES projects(id) ON DELETE CASCADE,
    FOREIGN KEY (fromStationId) REFERENCES survey_stations(id) ON DELETE CASCADE,
    FOREIGN KEY (toStationId) REFERENCES survey_stations(id) ON DELETE CASCADE
)
            """.trimIndent(),
    )
}

/**
 * Runs in both the version 12 and version 13 upgrade steps; the second run skips every index that
 * already exists. It must run after all these tables exist, because CREATE INDEX on a missing
 * table fails.
 */
internal fun createWorkIndexes(db: SQLiteDatabase) {
    db.execSQL("CREATE INDEX IF NOT EXISTS ix_layers_project ON layers(projectId)")
    db.execSQL("CREATE INDEX IF NOT EXISTS ix_topo_points_project ON topo_points(projectId)")
    db.execSQL("CREATE INDEX IF NOT EXISTS ix_polylines_project ON polylines(projectId)")
    db.execSQL("CREATE INDEX IF NOT EXISTS ix_polylines_layer ON polylines(layerId)")
    db.execSQL("CREATE INDEX IF NOT EXISTS ix_plan_sketch_annotations_project ON plan_sketch_annotations(projectId)")
    db.execSQL("CREATE INDEX IF NOT EXISTS ix_profile_sketch_annotations_project ON profile_sketch_annotations(projectId)")
    db.execSQL("CREATE INDEX IF NOT EXISTS ix_survey_shots_project ON survey_shots(projectId)")
    db.execSQL("CREATE INDEX IF NOT EXISTS ix_survey_shots_from ON survey_shots(fromStationId)")
    db.execSQL("CREATE INDEX IF NOT EXISTS ix_survey_shots_to ON survey_shots(toStationId)")
}

/** v5: `toStationId` nullable; adds `radial_virtual_arr` (NULL) to the existing rows. */
internal fun migrateSurveyShotsNullableToStation(db: SQLiteDatabase) {
    db.execSQL(
        """
CREATE TABLE IF NOT EXISTS survey_shots_new (
    id TEXT NOT NULL PRIMARY KEY,
    projectId TEXT NOT NULL,
    fromStationId TEXT NOT NULL,
    toStationId TEXT,
    length_m REAL NOT NULL,
    azimuth_deg REAL NOT NULL,
    clino_deg REAL NOT NULL,
    lg_m REAL,
    ld_m REAL,
    ht_m REAL,
    bs_m REAL,
    radial_virtual_arr TEXT,
    note TEXT,
    createdAtEpochMillis INTEGER NOT NULL,
    FOREIGN KEY (projectId) REFERENCES projects(id) ON DELETE CASCADE,
    FOREIGN KEY (fromStationId) REFERENCES survey_stations(id) ON DELETE CASCADE,
    FOREIGN KEY (toStationId) REFERENCES survey_stations(id) ON DELETE CASCADE
)
        """.trimIndent(),
    )
    // The copy is by position, so the SELECT lists columns in the new table's order, with NULL for
    // radial_virtual_arr. The four version 4 columns must already exist, which the earlier upgrade
    // step ensures.
    db.execSQL(
        """
INSERT INTO survey_shots_new
SELECT id, projectId, fromStationId, toStationId, length_m, azimuth_deg, clino_deg,
       lg_m, ld_m, ht_m, bs_m, NULL, note, createdAtEpochMillis
FROM survey_shots
        """.trimIndent(),
    )
    // The old table is dropped only after its rows are copied. The rename then gives the new table
    // the name that every query uses.
    db.execSQL("DROP TABLE survey_shots")
    db.execSQL("ALTER TABLE survey_shots_new RENAME TO survey_shots")
}
