package com.example.dalnetec.data.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

/**
 * DalneTec SQLite work database: layers, vertices, polylines, the survey network (stations and radial shots).
 *
 * Migrations: no destructive [onDowngrade]. Every version bump must add an
 * `if (oldVersion < N)` block in [onUpgrade].
 *
 * Topography (v2): polylines, vertices, layers, interaction points.
 * Survey (v3): `survey_stations`, `survey_shots` (raw measurements).
 * Version 4: extra measurements (Lg, Ld, Ht, BS) on `survey_shots`.
 * Version 5: optional arrival station, `survey_shots.toStationId` nullable.
 * Version 6: `radial_virtual_arr` JSON column on `survey_shots` (virtual radial arrivals kept).
 * Version 7: `polylines.stroke_width_px`.
 * Version 8: `plan_sketch_annotations`.
 * Version 9: `polylines.fill_color_argb` (polygon fill colour).
 * Version 10: `profile_sketch_annotations`.
 * Version 11: `polylines.stroke_dashed` (dashed stroke).
 * Versions 12 and 13: SQL indexes on layers, points, polylines, annotations and survey.
 *
 * File location: [WorkPaths.databaseFile].
 */
internal object WorkDb {

    const val WORK_DB_FILE_NAME: String = "dalnetec_work.db"

    private const val DB_VERSION = 13

    /** Version of the current schema. */
    const val SCHEMA_VERSION: Int = DB_VERSION

    @Volatile
    private var helper: SQLiteOpenHelper? = null

    @Volatile
    private var helperDatabasePath: String? = null

    @Volatile
    private var migrationCheckedForPath: String? = null

    private fun ensure(context: Context): SQLiteOpenHelper {
        val app = context.applicationContext
        val dbFile = WorkPaths.databaseFile(app)
        val dbPath = dbFile.absolutePath
        // Runs before the helper is built, because opening the helper creates the target file and
        // the legacy copy is skipped once that file exists. The check is keyed by path, so a new
        // path repeats it.
        if (migrationCheckedForPath != dbPath) {
            migrateLegacyDatabaseIfNeeded(app)
            migrationCheckedForPath = dbPath
        }
        synchronized(this) {
            // The resolved path can change between calls. The old helper is closed so the next
            // open goes to the new file.
            if (helper != null && helperDatabasePath != dbPath) {
                helper?.close()
                helper = null
                helperDatabasePath = null
            }
        }
        return helper ?: synchronized(this) {
            helper ?: object : SQLiteOpenHelper(app, dbPath, null, DB_VERSION) {
                override fun onConfigure(db: SQLiteDatabase) {
                    // SQLite leaves foreign keys off on each connection, and the CASCADE and SET
                    // NULL clauses only act when this is on.
                    db.setForeignKeyConstraintsEnabled(true)
                }

                override fun onCreate(db: SQLiteDatabase) {
                    createProjectsTable(db)
                    createTopoTables(db)
                    createPlanSketchAnnotationsTable(db)
                    createProfileSketchAnnotationsTable(db)
                    createSurveyTables(db)
                    // Indexes come last because they need every table above to exist.
                    createWorkIndexes(db)
                }

                override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                    // The blocks are cumulative, so a version 1 base passes through all of them.
                    // The create functions already write the newest columns, so every later step
                    // must be idempotent. SQLiteOpenHelper runs this in one transaction, so a
                    // throw keeps the old version.
                    if (oldVersion < 2) {
                        createTopoTables(db)
                    }
                    if (oldVersion < 3) {
                        createSurveyTables(db)
                    }
                    if (oldVersion < 4) {
                        addColumnIfMissing(db, "survey_shots", "lg_m", "ALTER TABLE survey_shots ADD COLUMN lg_m REAL")
                        addColumnIfMissing(db, "survey_shots", "ld_m", "ALTER TABLE survey_shots ADD COLUMN ld_m REAL")
                        addColumnIfMissing(db, "survey_shots", "ht_m", "ALTER TABLE survey_shots ADD COLUMN ht_m REAL")
                        addColumnIfMissing(db, "survey_shots", "bs_m", "ALTER TABLE survey_shots ADD COLUMN bs_m REAL")
                    }
                    if (oldVersion < 5) {
                        // Rebuilds survey_shots. It must come after the v4 block, since the copy
                        // reads lg_m to bs_m by name.
                        migrateSurveyShotsNullableToStation(db)
                    }
                    if (oldVersion < 6) {
                        addColumnIfMissing(
                            db,
                            "survey_shots",
                            "radial_virtual_arr",
                            "ALTER TABLE survey_shots ADD COLUMN radial_virtual_arr TEXT",
                        )
                    }
                    if (oldVersion < 7) {
                        // ALTER ADD COLUMN with NOT NULL needs a default; existing polylines get
                        // 3.
                        addColumnIfMissing(
                            db,
                            "polylines",
                            "stroke_width_px",
                            "ALTER TABLE polylines ADD COLUMN stroke_width_px REAL NOT NULL DEFAULT 3",
                        )
                    }
                    if (oldVersion < 8) {
                        createPlanSketchAnnotationsTable(db)
                    }
                    if (oldVersion < 9) {
                        addColumnIfMissing(
                            db,
                            "polylines",
                            "fill_color_argb",
                            "ALTER TABLE polylines ADD COLUMN fill_color_argb INTEGER",
                        )
                    }
                    if (oldVersion < 10) {
                        createProfileSketchAnnotationsTable(db)
                    }
                    if (oldVersion < 11) {
                        addColumnIfMissing(
                            db,
                            "polylines",
                            "stroke_dashed",
                            "ALTER TABLE polylines ADD COLUMN stroke_dashed INTEGER NOT NULL DEFAULT 0",
                        )
                    }
                    if (oldVersion < 12) {
                        createWorkIndexes(db)
                    }
                    // createWorkIndexes only uses IF NOT EXISTS, so running it at both 12 and 13
                    // adds just the indexes a version 12 base lacks.
                    if (oldVersion < 13) {
                        createWorkIndexes(db)
                    }
                }
            }.also {
                helper = it
                helperDatabasePath = dbPath
            }
        }
    }

    /**
     * If the current database is missing but a legacy one exists, copies it once
     * (with its `-wal` / `-shm` files).
     */
    private fun migrateLegacyDatabaseIfNeeded(app: Context) {
        val target = WorkPaths.databaseFile(app)
        if (target.exists()) return
        for (legacy in migrationSourceDatabaseFiles(app)) {
            if (!legacy.exists()) continue
            try {
                target.parentFile?.mkdirs()
                legacy.copyTo(target)
                val legacyDir = legacy.parentFile ?: continue
                val targetDir = target.parentFile ?: continue
                listOf("-wal", "-shm").forEach { suffix ->
                    val src = File(legacyDir, legacy.name + suffix)
                    if (src.exists()) {
                        src.copyTo(File(targetDir, target.name + suffix))
                    }
                }
                return
            } catch (e: Exception) {
                // A copy that failed part way, of the file or of its write-ahead log, is removed
                // whole, so no incomplete database is kept and the next source can still be
                // copied; copyTo refuses an existing target.
                deleteDbFiles(target)
            }
        }
    }

    private fun migrationSourceDatabaseFiles(app: Context): List<File> {
        // Keeps insertion order with the public directory first, and drops the second entry when
        // both paths are the same file.
        val ordered = LinkedHashSet<File>()
        ordered.add(File(WorkPaths.legacyPublicWorkDirectory(), WORK_DB_FILE_NAME))
        ordered.add(WorkPaths.legacyDatabaseFile(app))
        return ordered.toList()
    }

    fun writableDatabase(context: Context): SQLiteDatabase = ensure(context).writableDatabase

    fun readableDatabase(context: Context): SQLiteDatabase = ensure(context).readableDatabase

    /** Closes the helper and forgets the remembered path (the migration check runs again). */
    fun closeInstance() {
        synchronized(this) {
            helper?.close()
            helper = null
            helperDatabasePath = null
            // Cleared so the next ensure redoes the legacy copy check.
            migrationCheckedForPath = null
        }
    }
}
