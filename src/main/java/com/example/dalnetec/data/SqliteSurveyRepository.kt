/*
 * Stores a cave survey's stations and shots in SQLite, one project at a time, and publishes the
 * current project's rows through two StateFlows. Every write goes through withSurveyLock: it
 * changes the tables, then calls recomputeAndPersist to rebuild unlocked station coordinates from
 * the shot network, then calls refresh to reload both flows. That order matters, because refresh
 * only reads back what recomputeAndPersist has just stored. A background collector follows the
 * current project id from ProjectRepository, and cancelBackgroundWork stops it for good. The file
 * also imports and exports the .trox text format, and all .trox legs are checked before any row is
 * written.
 */
package com.example.dalnetec.data

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.example.dalnetec.data.db.WorkDb
import com.example.dalnetec.data.survey.RadialShotDraft
import com.example.dalnetec.data.survey.SurveyGeometry
import com.example.dalnetec.data.survey.SurveyNetworkAdjustment
import com.example.dalnetec.data.survey.SurveyShotAddResult
import com.example.dalnetec.data.survey.SurveyShotValidationError
import com.example.dalnetec.data.survey.SurveyShotValidator
import com.example.dalnetec.data.survey.SurveyStationCleanup
import com.example.dalnetec.data.survey.SurveyStationDeletion
import com.example.dalnetec.data.survey.TroxImportResult
import com.example.dalnetec.data.survey.TroxParsedLeg
import com.example.dalnetec.data.survey.TroxSurveyDocument
import com.example.dalnetec.data.survey.buildTroxEntranceInfo
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SqliteSurveyRepository(
    context: Context,
    internal val projectRepository: ProjectRepository,
    private val topoRepository: TopoRepository
) : SurveyRepository {
    /**
     * The application context is kept rather than the one passed in, so a long-lived repository
     * does not hold on to an Activity.
     */
    private val app: Context = context.applicationContext
    /**
     * With SupervisorJob, one failed child coroutine does not cancel the scope or its siblings,
     * and the handler logs any exception no child catches.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, throwable ->
            Log.e("SqliteSurveyRepository", "Erreur de tâche de fond", throwable)
        }
    )

    private val _stations = MutableStateFlow<List<SurveyStation>>(emptyList())
    /**
     * Holds the current project's stations in ascending createdAtEpochMillis order; refresh
     * replaces the whole list rather than patching it.
     */
    override val stations: StateFlow<List<SurveyStation>> = _stations.asStateFlow()

    private val _shots = MutableStateFlow<List<SurveyShot>>(emptyList())
    override val shots: StateFlow<List<SurveyShot>> = _shots.asStateFlow()

    /**
     * Serialises every mutation so that the read-check-write steps of one call are never
     * interleaved with another. Kotlin's Mutex is not reentrant, so code already running under it
     * must not lock it again.
     */
    internal val mutationMutex = Mutex()

    init {
        scope.launch {
            try {
                projectRepository.currentProjectId.collect(CurrentProjectCollector(this@SqliteSurveyRepository))
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that scope.cancel() stops the collector. Load errors
                // are caught per project change inside CurrentProjectCollector.
                throw e
            } catch (e: Exception) {
                Log.e("SqliteSurveyRepository", "Flux projet courant terminé en erreur", e)
            }
        }
    }

    /**
     * A cancelled scope cannot launch again, so the repository stops following project changes
     * after this call. It returns once the work already running has ended, so none still runs on
     * the database that the caller is about to close.
     */
    internal fun cancelBackgroundWork() {
        runBlocking { scope.coroutineContext.job.cancelAndJoin() }
    }

    /**
     * Takes the lock first and only then moves to the IO dispatcher, so the block runs on IO with
     * the lock held. A block that calls withSurveyLock again would suspend forever waiting on
     * itself.
     */
    private suspend fun <T> withSurveyLock(block: suspend () -> T): T =
        mutationMutex.withLock {
            withContext(Dispatchers.IO) {
                block()
            }
        }

    internal fun writableDb() = WorkDb.writableDatabase(app)

    internal fun readableDb() = WorkDb.readableDatabase(app)

    /**
     * Empties both published lists without touching any database rows.
     */
    internal fun clearFlows() {
        _stations.value = emptyList()
        _shots.value = emptyList()
    }

    /**
     * Creates the reference station 0 at the origin if the project has no station yet.
     */
    internal fun ensureBootstrapStation(projectId: String) {
        // The count and the insert share one transaction, so the check and the write cannot be
        // split by another write on this connection. A second call sees count 1 and commits
        // without inserting.
        val db = writableDb()
        db.beginTransaction()
        try {
            val count = DatabaseUtils.longForQuery(
                db,
                "SELECT COUNT(*) FROM survey_stations WHERE projectId = ?",
                arrayOf(projectId)
            )
            if (count > 0) {
                db.setTransactionSuccessful()
                return
            }
            val id = UUID.randomUUID().toString()
            val now = System.currentTimeMillis()
            db.insert(
                "survey_stations",
                null,
                ContentValues().apply {
                    put("id", id)
                    put("projectId", projectId)
                    // The bootstrap station is code "0" at E=N=Z=0, flagged as reference and left
                    // unlocked.
                    put("code", "0")
                    put("e_m", 0.0)
                    put("n_m", 0.0)
                    put("z_m", 0.0)
                    put("isReference", 1)
                    put("positionLocked", 0)
                    put("createdAtEpochMillis", now)
                }
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Loads every station and shot of the project and lets SurveyStationDeletion.canDelete decide.
     * The rows come from the database rather than from the flows, so the check does not depend on
     * when refresh last ran.
     */
    private fun canDeleteStationFromDb(projectId: String, stationId: String): Boolean {
        val db = readableDb()
        val stationList = ArrayList<SurveyStation>()
        db.rawQuery(
            """
            SELECT id, projectId, code, e_m, n_m, z_m, isReference, positionLocked, note, createdAtEpochMillis
            FROM survey_stations WHERE projectId = ? ORDER BY createdAtEpochMillis ASC
            """.trimIndent(),
            arrayOf(projectId)
        ).use { c ->
            while (c.moveToNext()) {
                stationList.add(
                    SurveyStation(
                        id = c.getString(0),
                        projectId = c.getString(1),
                        code = c.getString(2),
                        eastingM = c.getDouble(3),
                        northingM = c.getDouble(4),
                        altitudeM = c.getDouble(5),
                        isReference = c.getInt(6) != 0,
                        positionLocked = c.getInt(7) != 0,
                        note = if (c.isNull(8)) null else c.getString(8),
                        createdAtEpochMillis = c.getLong(9)
                    )
                )
            }
        }
        val shotList = ArrayList<SurveyShot>()
        db.rawQuery(
            """
            SELECT id, projectId, fromStationId, toStationId, length_m, azimuth_deg, clino_deg,
                   lg_m, ld_m, ht_m, bs_m, radial_virtual_arr, note, createdAtEpochMillis
            FROM survey_shots WHERE projectId = ? ORDER BY createdAtEpochMillis ASC
            """.trimIndent(),
            arrayOf(projectId)
        ).use { c ->
            while (c.moveToNext()) {
                // Cursor indexes follow the SELECT order, where radial_virtual_arr (11) comes
                // before note (12). That is why the constructor arguments read index 12 before 11.
                shotList.add(
                    SurveyShot(
                        id = c.getString(0),
                        projectId = c.getString(1),
                        fromStationId = c.getString(2),
                        toStationId = if (c.isNull(3)) null else c.getString(3),
                        lengthM = c.getDouble(4),
                        azimuthDeg = c.getDouble(5),
                        clinoDeg = c.getDouble(6),
                        lgM = if (c.isNull(7)) null else c.getDouble(7),
                        ldM = if (c.isNull(8)) null else c.getDouble(8),
                        htM = if (c.isNull(9)) null else c.getDouble(9),
                        bsM = if (c.isNull(10)) null else c.getDouble(10),
                        note = if (c.isNull(12)) null else c.getString(12),
                        createdAtEpochMillis = c.getLong(13),
                        radialVirtualArrivalCode = if (c.isNull(11)) null else c.getString(11)
                    )
                )
            }
        }
        return SurveyStationDeletion.canDelete(stationId, stationList, shotList)
    }

    /**
     * Rebuilds station coordinates from all shots and writes them back. A project with no stations
     * returns before any shot is read.
     */
    internal fun recomputeAndPersist(projectId: String) {
        val db = writableDb()
        val stationRows = loadStationRows(db, projectId)
        if (stationRows.isEmpty()) return
        val shotRows = loadShotRows(db, projectId)
        // Stations go in with their stored coordinates and lock flags, so reconcile can use
        // reference and locked stations as fixed starting points.
        val stationsForNet = stationRows.map {
            SurveyNetworkAdjustment.Station(
                id = it.id,
                isReference = it.isReference,
                positionLocked = it.positionLocked,
                e = it.dbE,
                n = it.dbN,
                z = it.dbZ,
                createdAtEpochMillis = it.createdAtEpochMillis
            )
        }
        val shotsForNet = shotRows.map {
            SurveyNetworkAdjustment.Shot(
                it.fromId,
                it.toId,
                it.lengthM,
                it.azimuthDeg,
                it.clinoDeg,
                it.createdAt
            )
        }
        // reconcile returns a map from station id to an (E, N, Z) triple. Stations missing from
        // the map keep their stored position.
        val coords = SurveyNetworkAdjustment.reconcile(stationsForNet, shotsForNet)
        // The reads above run outside this transaction. Consistency rests on every caller holding
        // mutationMutex, so nothing else writes between the read and this update.
        db.beginTransaction()
        try {
            for (row in stationRows) {
                // Locked stations are never overwritten, even when reconcile proposes a position
                // for them.
                if (row.positionLocked) continue
                val c = coords[row.id] ?: continue
                db.update(
                    "survey_stations",
                    ContentValues().apply {
                        put("e_m", c.first)
                        put("n_m", c.second)
                        put("z_m", c.third)
                    },
                    "id = ? AND projectId = ?",
                    arrayOf(row.id, projectId)
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Station code is read as well but does not go into the network model.
     */
    private fun loadStationRows(db: SQLiteDatabase, projectId: String): List<StationRow> {
        val list = mutableListOf<StationRow>()
        db.rawQuery(
            """
            SELECT id, code, isReference, positionLocked, e_m, n_m, z_m, createdAtEpochMillis
            FROM survey_stations WHERE projectId = ? ORDER BY createdAtEpochMillis ASC
            """.trimIndent(),
            arrayOf(projectId)
        ).use { c ->
            while (c.moveToNext()) {
                list.add(
                    StationRow(
                        id = c.getString(0),
                        code = c.getString(1),
                        isReference = c.getInt(2) != 0,
                        positionLocked = c.getInt(3) != 0,
                        dbE = c.getDouble(4),
                        dbN = c.getDouble(5),
                        dbZ = c.getDouble(6),
                        createdAtEpochMillis = c.getLong(7)
                    )
                )
            }
        }
        return list
    }

    /**
     * Returns null when no row matches both project and id, so a shot id from another project is
     * treated as missing.
     */
    private fun loadShotById(
        db: SQLiteDatabase,
        projectId: String,
        shotId: String
    ): ShotRow? {
        db.rawQuery(
            """
            SELECT id, fromStationId, toStationId, length_m, azimuth_deg, clino_deg,
                   lg_m, ld_m, ht_m, bs_m, radial_virtual_arr, note, createdAtEpochMillis
            FROM survey_shots WHERE projectId = ? AND id = ?
            """.trimIndent(),
            arrayOf(projectId, shotId)
        ).use { c ->
            if (!c.moveToFirst()) return null
            // radial_virtual_arr is selected at index 10 but not mapped, so note is read at 11 and
            // createdAt at 12. Editing the SELECT means shifting these indexes too.
            return ShotRow(
                id = c.getString(0),
                fromId = c.getString(1),
                toId = if (c.isNull(2)) null else c.getString(2),
                lengthM = c.getDouble(3),
                azimuthDeg = c.getDouble(4),
                clinoDeg = c.getDouble(5),
                lgM = if (c.isNull(6)) null else c.getDouble(6),
                ldM = if (c.isNull(7)) null else c.getDouble(7),
                htM = if (c.isNull(8)) null else c.getDouble(8),
                bsM = if (c.isNull(9)) null else c.getDouble(9),
                note = if (c.isNull(11)) null else c.getString(11),
                createdAt = c.getLong(12)
            )
        }
    }

    /**
     * This SELECT leaves out radial_virtual_arr, so note sits at index 10 and createdAt at 11, one
     * lower than in loadShotById.
     */
    private fun loadShotRows(db: SQLiteDatabase, projectId: String): List<ShotRow> {
        val list = mutableListOf<ShotRow>()
        db.rawQuery(
            """
            SELECT id, fromStationId, toStationId, length_m, azimuth_deg, clino_deg,
                   lg_m, ld_m, ht_m, bs_m, note, createdAtEpochMillis
            FROM survey_shots WHERE projectId = ? ORDER BY createdAtEpochMillis ASC
            """.trimIndent(),
            arrayOf(projectId)
        ).use { c ->
            while (c.moveToNext()) {
                list.add(
                    ShotRow(
                        id = c.getString(0),
                        fromId = c.getString(1),
                        toId = if (c.isNull(2)) null else c.getString(2),
                        lengthM = c.getDouble(3),
                        azimuthDeg = c.getDouble(4),
                        clinoDeg = c.getDouble(5),
                        lgM = if (c.isNull(6)) null else c.getDouble(6),
                        ldM = if (c.isNull(7)) null else c.getDouble(7),
                        htM = if (c.isNull(8)) null else c.getDouble(8),
                        bsM = if (c.isNull(9)) null else c.getDouble(9),
                        note = if (c.isNull(10)) null else c.getString(10),
                        createdAt = c.getLong(11)
                    )
                )
            }
        }
        return list
    }

    /**
     * Reads both tables fresh and publishes them.
     */
    internal fun refresh(projectId: String) {
        val stationList = ArrayList<SurveyStation>()
        readableDb().rawQuery(
            """
            SELECT id, projectId, code, e_m, n_m, z_m, isReference, positionLocked, note, createdAtEpochMillis
            FROM survey_stations WHERE projectId = ? ORDER BY createdAtEpochMillis ASC
            """.trimIndent(),
            arrayOf(projectId)
        ).use { c ->
            while (c.moveToNext()) {
                stationList.add(
                    SurveyStation(
                        id = c.getString(0),
                        projectId = c.getString(1),
                        code = c.getString(2),
                        eastingM = c.getDouble(3),
                        northingM = c.getDouble(4),
                        altitudeM = c.getDouble(5),
                        isReference = c.getInt(6) != 0,
                        positionLocked = c.getInt(7) != 0,
                        note = if (c.isNull(8)) null else c.getString(8),
                        createdAtEpochMillis = c.getLong(9)
                    )
                )
            }
        }
        // Stations are published before shots are read, so a collector can briefly see the new
        // station list alongside the previous shot list.
        _stations.value = stationList

        val shotList = ArrayList<SurveyShot>()
        readableDb().rawQuery(
            """
            SELECT id, projectId, fromStationId, toStationId, length_m, azimuth_deg, clino_deg,
                   lg_m, ld_m, ht_m, bs_m, radial_virtual_arr, note, createdAtEpochMillis
            FROM survey_shots WHERE projectId = ? ORDER BY createdAtEpochMillis ASC
            """.trimIndent(),
            arrayOf(projectId)
        ).use { c ->
            while (c.moveToNext()) {
                shotList.add(
                    SurveyShot(
                        id = c.getString(0),
                        projectId = c.getString(1),
                        fromStationId = c.getString(2),
                        toStationId = if (c.isNull(3)) null else c.getString(3),
                        lengthM = c.getDouble(4),
                        azimuthDeg = c.getDouble(5),
                        clinoDeg = c.getDouble(6),
                        lgM = if (c.isNull(7)) null else c.getDouble(7),
                        ldM = if (c.isNull(8)) null else c.getDouble(8),
                        htM = if (c.isNull(9)) null else c.getDouble(9),
                        bsM = if (c.isNull(10)) null else c.getDouble(10),
                        note = if (c.isNull(12)) null else c.getString(12),
                        createdAtEpochMillis = c.getLong(13),
                        radialVirtualArrivalCode = if (c.isNull(11)) null else c.getString(11)
                    )
                )
            }
        }
        _shots.value = shotList
    }

    /**
     * Returns the new station id, or null when no project is current or the cleaned code is
     * already used in the project.
     */
    override suspend fun addStation(
        code: String,
        eastingM: Double,
        northingM: Double,
        altitudeM: Double,
        isReference: Boolean,
        positionLocked: Boolean,
        note: String?
    ): String? = withSurveyLock {
        val pid = projectRepository.currentProjectId.value ?: return@withSurveyLock null
        // Codes are trimmed, and a blank code becomes "?". Because of the duplicate check, a
        // project can then hold only one station whose code was blank.
        val cleanCode = code.trim().ifBlank { "?" }
        val dup = DatabaseUtils.longForQuery(
            readableDb(),
            "SELECT COUNT(*) FROM survey_stations WHERE projectId = ? AND code = ?",
            arrayOf(pid, cleanCode)
        )
        if (dup > 0) return@withSurveyLock null

        val id = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val values = ContentValues().apply {
            put("id", id)
            put("projectId", pid)
            put("code", cleanCode)
            put("e_m", eastingM)
            put("n_m", northingM)
            put("z_m", altitudeM)
            put("isReference", if (isReference) 1 else 0)
            put("positionLocked", if (positionLocked) 1 else 0)
            // When note is null the column is left out, so the row gets the column's default.
            if (note != null) put("note", note)
            put("createdAtEpochMillis", now)
        }
        val db = writableDb()
        db.beginTransaction()
        try {
            // Clearing every reference flag in the same transaction as the insert leaves the new
            // station as the only reference whenever isReference is set.
            if (isReference) {
                db.execSQL("UPDATE survey_stations SET isReference = 0 WHERE projectId = ?", arrayOf(pid))
            }
            db.insert("survey_stations", null, values)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // The new station's entered coordinates may be replaced here unless positionLocked is set,
        // since recomputeAndPersist rewrites every unlocked station that reconcile places.
        recomputeAndPersist(pid)
        refresh(pid)
        id
    }

    /**
     * The duplicate check skips the station's own row, so saving a station with its unchanged code
     * passes.
     */
    override suspend fun updateStation(
        id: String,
        code: String,
        eastingM: Double,
        northingM: Double,
        altitudeM: Double,
        isReference: Boolean,
        positionLocked: Boolean,
        note: String?
    ): Boolean = withSurveyLock {
        val pid = projectRepository.currentProjectId.value ?: return@withSurveyLock false
        val cleanCode = code.trim().ifBlank { "?" }
        val dup = DatabaseUtils.longForQuery(
            readableDb(),
            "SELECT COUNT(*) FROM survey_stations WHERE projectId = ? AND code = ? AND id != ?",
            arrayOf(pid, cleanCode, id)
        )
        if (dup > 0) return@withSurveyLock false

        val updateValues = ContentValues().apply {
            put("code", cleanCode)
            put("e_m", eastingM)
            put("n_m", northingM)
            put("z_m", altitudeM)
            put("isReference", if (isReference) 1 else 0)
            put("positionLocked", if (positionLocked) 1 else 0)
            // Unlike addStation, a null note is written as NULL, so an existing note is cleared.
            if (note == null) putNull("note") else put("note", note)
        }
        val db = writableDb()
        db.beginTransaction()
        try {
            if (isReference) {
                db.execSQL("UPDATE survey_stations SET isReference = 0 WHERE projectId = ?", arrayOf(pid))
            }
            // The number of updated rows is not checked, so true is returned whenever the code is
            // free.
            db.update(
                "survey_stations",
                updateValues,
                "id = ? AND projectId = ?",
                arrayOf(id, pid)
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        recomputeAndPersist(pid)
        refresh(pid)
        true
    }

    /**
     * Returns false when no project is current, when SurveyStationDeletion.canDelete refuses, or
     * when no station row was removed.
     */
    override suspend fun deleteStation(id: String): Boolean = withSurveyLock {
        val pid = projectRepository.currentProjectId.value ?: return@withSurveyLock false
        if (!canDeleteStationFromDb(pid, id)) return@withSurveyLock false
        val db = writableDb()
        db.beginTransaction()
        val removed: Int
        try {
            // Shots are deleted first, whether the station is their start or their arrival, so no
            // shot is left pointing at a removed station.
            db.delete(
                "survey_shots",
                "projectId = ? AND (fromStationId = ? OR toStationId = ?)",
                arrayOf(pid, id, id)
            )
            removed = db.delete("survey_stations", "id = ? AND projectId = ?", arrayOf(id, pid))
            // Orphan pruning runs only after a real removal and inside the same transaction, so
            // shots, station and orphans are dropped together or not at all.
            if (removed > 0) {
                SurveyStationCleanup.pruneOrphanStations(db, pid)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // When removed is 0 the transaction has still committed, but the shot delete above also
        // targeted this absent id.
        if (removed == 0) return@withSurveyLock false
        // Recreates station "0" when the deletion left the project empty, so the network always
        // has at least one station before recompute.
        ensureBootstrapStation(pid)
        recomputeAndPersist(pid)
        refresh(pid)
        true
    }

    /**
     * Read-only, so it runs without the mutation lock. A blank code returns null here, even though
     * addStation stores a blank code as "?".
     */
    override suspend fun findStationIdByCode(code: String): String? =
        withContext(Dispatchers.IO) {
            val pid = projectRepository.currentProjectId.value ?: return@withContext null
            val clean = code.trim()
            if (clean.isBlank()) return@withContext null
            readableDb().rawQuery(
                "SELECT id FROM survey_stations WHERE projectId = ? AND code = ? LIMIT 1",
                arrayOf(pid, clean)
            ).use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
        }

    /**
     * Under the lock, the lookup and the possible insert cannot be split by another mutation, so
     * two concurrent calls with the same code yield one station.
     */
    override suspend fun resolveOrCreateArrivalStation(code: String): String? =
        withSurveyLock {
            val pid = projectRepository.currentProjectId.value ?: return@withSurveyLock null
            val clean = code.trim()
            if (clean.isBlank()) return@withSurveyLock null
            val db = readableDb()
            db.rawQuery(
                "SELECT id FROM survey_stations WHERE projectId = ? AND code = ? LIMIT 1",
                arrayOf(pid, clean)
            ).use { c ->
                if (c.moveToFirst()) {
                    return@withSurveyLock c.getString(0)
                }
            }
            // A new arrival station starts at the origin, unlocked and not a reference.
            // recomputeAndPersist then places it once a shot connects it to the network.
            val id = UUID.randomUUID().toString()
            val now = System.currentTimeMillis()
            val values = ContentValues().apply {
                put("id", id)
                put("projectId", pid)
                put("code", clean)
                put("e_m", 0.0)
                put("n_m", 0.0)
                put("z_m", 0.0)
                put("isReference", 0)
                put("positionLocked", 0)
                putNull("note")
                put("createdAtEpochMillis", now)
            }
            writableDb().insert("survey_stations", null, values)
            recomputeAndPersist(pid)
            refresh(pid)
            id
        }

    /**
     * Takes the connection as a parameter so the validator's repeated checks reuse one database
     * handle.
     */
    internal fun stationExistsInProject(
        db: SQLiteDatabase,
        projectId: String,
        stationId: String
    ): Boolean =
        DatabaseUtils.longForQuery(
            db,
            "SELECT COUNT(*) FROM survey_stations WHERE projectId = ? AND id = ?",
            arrayOf(projectId, stationId)
        ) > 0

    /**
     * All rules (project present, stations exist, measurement ranges) are enforced by
     * SurveyShotValidator before any row is built, and the first error is returned as a Failure.
     */
    override suspend fun addShot(
        fromStationId: String,
        toStationId: String?,
        lengthM: Double,
        azimuthDeg: Double,
        clinoDeg: Double,
        note: String?,
        lgM: Double?,
        ldM: Double?,
        htM: Double?,
        bsM: Double?,
        radialVirtualArrivalCode: String?
    ): SurveyShotAddResult = withSurveyLock {
        val pid = projectRepository.currentProjectId.value
        val readDb = readableDb()
        val err = SurveyShotValidator.validate(
            projectId = pid,
            stationExists = { stationId -> pid != null && stationExistsInProject(readDb, pid, stationId) },
            fromStationId = fromStationId,
            toStationId = toStationId,
            lengthM = lengthM,
            azimuthDeg = azimuthDeg,
            clinoDeg = clinoDeg,
            lgM = lgM,
            ldM = ldM,
            htM = htM,
            bsM = bsM,
            radialVirtualArrivalCode = radialVirtualArrivalCode
        )
        if (err != null) return@withSurveyLock SurveyShotAddResult.Failure(err)

        val id = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        // A virtual arrival code is kept only on shots without an arrival station. For example,
        // toStationId null and " A1 " gives "A1", "   " gives NULL, and any code is dropped when
        // toStationId is set.
        val radialCodeStored = if (toStationId != null) {
            null
        } else {
            radialVirtualArrivalCode?.trim()?.takeIf { it.isNotEmpty() }
        }
        val values = ContentValues().apply {
            put("id", id)
            put("projectId", pid)
            put("fromStationId", fromStationId)
            if (toStationId != null) put("toStationId", toStationId) else putNull("toStationId")
            put("length_m", lengthM)
            // The azimuth is normalised before storage, so stored values come from
            // SurveyShotValidator.normalizeAzimuthDeg rather than raw input.
            put("azimuth_deg", SurveyShotValidator.normalizeAzimuthDeg(azimuthDeg))
            put("clino_deg", clinoDeg)
            if (lgM != null) put("lg_m", lgM) else putNull("lg_m")
            if (ldM != null) put("ld_m", ldM) else putNull("ld_m")
            if (htM != null) put("ht_m", htM) else putNull("ht_m")
            if (bsM != null) put("bs_m", bsM) else putNull("bs_m")
            if (radialCodeStored != null) put("radial_virtual_arr", radialCodeStored) else putNull("radial_virtual_arr")
            if (note != null) put("note", note)
            put("createdAtEpochMillis", now)
        }
        try {
            val rowId = writableDb().insert("survey_shots", null, values)
            // SQLiteDatabase.insert reports a failed insert by returning -1 rather than throwing,
            // so both that result and any thrown exception map to DATABASE_ERROR.
            if (rowId < 0) {
                return@withSurveyLock SurveyShotAddResult.Failure(SurveyShotValidationError.DATABASE_ERROR)
            }
        } catch (_: Exception) {
            return@withSurveyLock SurveyShotAddResult.Failure(SurveyShotValidationError.DATABASE_ERROR)
        }
        recomputeAndPersist(pid!!)
        refresh(pid)
        SurveyShotAddResult.Success(id)
    }

    /**
     * The batch body runs with mutationMutex already held, so it must not call withSurveyLock
     * itself.
     */
    override suspend fun addRadialShotsBatch(
        fromStationId: String,
        drafts: List<RadialShotDraft>
    ): SurveyShotAddResult = withSurveyLock {
        addRadialShotsBatchBody(drafts, fromStationId)
    }

    /**
     * Does nothing when no project is current. Otherwise it recomputes and refreshes even if the
     * id matched no shot.
     */
    override suspend fun deleteShot(id: String) {
        withSurveyLock {
            val pid = projectRepository.currentProjectId.value ?: return@withSurveyLock
            val db = writableDb()
            db.beginTransaction()
            try {
                // The shot delete and the orphan pruning share one transaction, so stations left
                // without any shot disappear together with it.
                db.delete("survey_shots", "id = ? AND projectId = ?", arrayOf(id, pid))
                SurveyStationCleanup.pruneOrphanStations(db, pid)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            recomputeAndPersist(pid)
            refresh(pid)
        }
    }

    /**
     * Adds a reversed copy of a shot. Radial shots without an arrival station, unknown ids and a
     * missing project are skipped without any change.
     */
    override suspend fun addInverseShot(originalShotId: String) {
        withSurveyLock {
            val pid = projectRepository.currentProjectId.value ?: return@withSurveyLock
            val db = readableDb()
            val row = loadShotById(db, pid, originalShotId) ?: return@withSurveyLock
            val toId = row.toId ?: return@withSurveyLock
            // inverseLeg yields the reversed (length, azimuth, clino) triple, and the new shot
            // swaps the start and arrival stations of the original.
            val (len, az, cl) = SurveyGeometry.inverseLeg(row.lengthM, row.azimuthDeg, row.clinoDeg)
            val now = System.currentTimeMillis()
            val newId = UUID.randomUUID().toString()
            // The note is prefixed with "INV". For example, " tunnel " becomes "INV tunnel", and a
            // null or blank note becomes "INV".
            val noteOut = row.note?.trim()?.takeIf { it.isNotEmpty() }?.let { "INV $it" } ?: "INV"
            val values = ContentValues().apply {
                put("id", newId)
                put("projectId", pid)
                put("fromStationId", toId)
                put("toStationId", row.fromId)
                put("length_m", len)
                put("azimuth_deg", az)
                put("clino_deg", cl)
                // Passage dimensions are copied unchanged from the original shot.
                if (row.lgM != null) put("lg_m", row.lgM) else putNull("lg_m")
                if (row.ldM != null) put("ld_m", row.ldM) else putNull("ld_m")
                if (row.htM != null) put("ht_m", row.htM) else putNull("ht_m")
                if (row.bsM != null) put("bs_m", row.bsM) else putNull("bs_m")
                putNull("radial_virtual_arr")
                put("note", noteOut)
                put("createdAtEpochMillis", now)
            }
            writableDb().insert("survey_shots", null, values)
            recomputeAndPersist(pid)
            refresh(pid)
        }
    }

    /**
     * The existence check comes before the flag reset, so an unknown id leaves the current
     * reference in place instead of clearing it.
     */
    override suspend fun setReferenceStation(stationId: String) {
        withSurveyLock {
            val pid = projectRepository.currentProjectId.value ?: return@withSurveyLock
            val countAtStation = DatabaseUtils.longForQuery(
                readableDb(),
                "SELECT COUNT(*) FROM survey_stations WHERE id = ? AND projectId = ?",
                arrayOf(stationId, pid)
            )
            if (countAtStation == 0L) return@withSurveyLock
            val updateValues = ContentValues().apply { put("isReference", 1) }
            val db = writableDb()
            db.beginTransaction()
            try {
                // Clearing every flag and setting one inside a single transaction keeps exactly
                // one reference after a successful commit.
                db.execSQL("UPDATE survey_stations SET isReference = 0 WHERE projectId = ?", arrayOf(pid))
                db.update(
                    "survey_stations",
                    updateValues,
                    "id = ? AND projectId = ?",
                    arrayOf(stationId, pid)
                )
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            recomputeAndPersist(pid)
            refresh(pid)
        }
    }

    override suspend fun importTroxReplacingSurveyNetwork(documentUtf8: String): TroxImportResult {
        return withSurveyLock {
            val pid = projectRepository.currentProjectId.value
                ?: return@withSurveyLock TroxImportResult(false, "Aucun projet actif. Sélectionnez un projet.")
            // Parsing happens before any write, and only the first parse error is shown, falling
            // back to a generic message when the list is empty.
            val parsed = TroxSurveyDocument.parse(documentUtf8)
            if (!parsed.ok) {
                return@withSurveyLock TroxImportResult(
                    false,
                    parsed.errors.firstOrNull() ?: "Fichier .trox invalide."
                )
            }
            val r = importTroxNetworkIntoProject(pid, parsed.legs, replaceExisting = true)
            // On failure the import wrote nothing, so recompute and refresh are only needed after
            // success.
            if (r.success) {
                recomputeAndPersist(pid)
                refresh(pid)
            }
            r
        }
    }

    /**
     * The body runs with mutationMutex already held, so it must not take the lock again.
     */
    override suspend fun importTroxAsNewProject(documentUtf8: String, fallbackFileName: String?): TroxImportResult {
        return withSurveyLock {
            importTroxAsNewProjectBody(documentUtf8, fallbackFileName)
        }
    }

    /**
     * Returns a user-facing message for the first bad measurement of a leg, or null. The hint is
     * the trimmed source line cut to 120 characters.
     */
    private fun troxLegMeasurementError(leg: TroxParsedLeg): String? {
        val hint = leg.sourceLine.trim().take(120)
        // Length must be finite, strictly positive and at most SurveyShotValidator.MAX_LENGTH_M,
        // so a zero-length leg is rejected.
        if (!leg.lengthM.isFinite() || leg.lengthM <= 0.0 || leg.lengthM > SurveyShotValidator.MAX_LENGTH_M) {
            return "Longueur invalide : « $hint »."
        }
        // Azimuth only has to be finite, because it is normalised when written.
        if (!leg.azimuthDeg.isFinite()) {
            return "Azimut invalide : « $hint »."
        }
        if (!leg.clinoDeg.isFinite() || leg.clinoDeg < SurveyShotValidator.MIN_CLINO_DEG || leg.clinoDeg > SurveyShotValidator.MAX_CLINO_DEG) {
            return "Pente hors plage : « $hint »."
        }
        // Missing section dimensions are skipped, and present ones must be finite and at least 0.
        // NaN and infinity also get the "negative" message.
        listOf(leg.gM, leg.dM, leg.hM, leg.bM).filterNotNull().forEach { section ->
            if (!section.isFinite() || section < 0.0) {
                return "Dimension de section négative : « $hint »."
            }
        }
        return null
    }

    /**
     * Validates every leg first and returns on the first problem, so a bad file leaves the project
     * untouched. Only then are all stations and shots written in one transaction.
     */
    internal fun importTroxNetworkIntoProject(
        projectId: String,
        legs: List<TroxParsedLeg>,
        replaceExisting: Boolean
    ): TroxImportResult {
        // The linked set keeps the first-appearance order of codes, taking each leg's start before
        // its arrival. Empty arrivals and "*" are not stations.
        val codes = linkedSetOf<String>()
        legs.forEach { leg ->
            val from = leg.fromCode.trim()
            if (from.isNotEmpty()) codes.add(from)
            val to = leg.toCode?.trim()
            if (!to.isNullOrEmpty() && to != "*") codes.add(to)
        }
        val codeToId = linkedMapOf<String, String>()
        // Each distinct code gets one fresh id, so repeated codes in the file map to a single
        // station.
        codes.forEach { c -> codeToId[c] = UUID.randomUUID().toString() }
        for (leg in legs) {
            val fc = leg.fromCode.trim()
            if (fc.isEmpty() || !codeToId.containsKey(fc)) {
                return TroxImportResult(false, "Départ inconnu ou vide : « $fc ».")
            }
            val tc = leg.toCode?.trim()
            if (!tc.isNullOrEmpty() && tc != "*" && !codeToId.containsKey(tc)) {
                return TroxImportResult(false, "Arrivée inconnue : « $tc ».")
            }
            troxLegMeasurementError(leg)?.let { return TroxImportResult(false, it) }
        }
        val db = writableDb()
        val now = System.currentTimeMillis()
        db.beginTransaction()
        try {
            // When replacing, existing shots are deleted before stations, inside the same
            // transaction as the inserts, so a failed import rolls back to the old network.
            if (replaceExisting) {
                db.delete("survey_shots", "projectId = ?", arrayOf(projectId))
                db.delete("survey_stations", "projectId = ?", arrayOf(projectId))
            }
            // The first code in file order becomes the reference station. For legs A→B, B→C and
            // C→*, the result is stations A (reference), B and C, plus three shots.
            var first = true
            for (code in codes) {
                val sid = codeToId[code]!!
                // Every station starts at the origin and unlocked. Positions come from the
                // caller's recomputeAndPersist, not from this method.
                db.insert(
                    "survey_stations",
                    null,
                    ContentValues().apply {
                        put("id", sid)
                        put("projectId", projectId)
                        put("code", code)
                        put("e_m", 0.0)
                        put("n_m", 0.0)
                        put("z_m", 0.0)
                        put("isReference", if (first) 1 else 0)
                        put("positionLocked", 0)
                        // All stations share the same timestamp, so this value alone does not fix
                        // their relative order in ORDER BY createdAtEpochMillis.
                        put("createdAtEpochMillis", now)
                    }
                )
                first = false
            }
            legs.forEachIndexed { idx, leg ->
                val fromId = codeToId[leg.fromCode.trim()]!!
                // "*" marks a leg without an arrival station
                val toId = leg.toCode?.trim()?.let { if (it.isEmpty() || it == "*") null else codeToId[it] }
                // The note keeps up to 500 characters of the raw source line.
                val noteStore = leg.sourceLine.take(500)
                db.insert(
                    "survey_shots",
                    null,
                    ContentValues().apply {
                        put("id", UUID.randomUUID().toString())
                        put("projectId", projectId)
                        put("fromStationId", fromId)
                        if (toId != null) put("toStationId", toId) else putNull("toStationId")
                        put("length_m", leg.lengthM)
                        put("azimuth_deg", SurveyShotValidator.normalizeAzimuthDeg(leg.azimuthDeg))
                        put("clino_deg", leg.clinoDeg)
                        if (leg.gM != null) put("lg_m", leg.gM) else putNull("lg_m")
                        if (leg.dM != null) put("ld_m", leg.dM) else putNull("ld_m")
                        if (leg.hM != null) put("ht_m", leg.hM) else putNull("ht_m")
                        if (leg.bM != null) put("bs_m", leg.bM) else putNull("bs_m")
                        putNull("radial_virtual_arr")
                        put("note", noteStore)
                        // Adding the leg index gives each shot a distinct timestamp in file order.
                        // Loaders sort by createdAtEpochMillis, so legs read back in the order of
                        // the file.
                        put("createdAtEpochMillis", now + idx)
                    }
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        val summary = if (replaceExisting) {
            "Réseau remplacé : ${codes.size} poste(s), ${legs.size} visée(s)."
        } else {
            "${codes.size} poste(s), ${legs.size} visée(s)."
        }
        // The counts report distinct stations and all legs, including legs without an arrival.
        return TroxImportResult(true, summary, codes.size, legs.size)
    }

    /**
     * Runs without the mutation lock. It first calls refresh so the snapshots below reflect the
     * database rather than possibly stale flows.
     */
    override suspend fun exportTroxDocument(): String? =
        withContext(Dispatchers.IO) {
            val pid = projectRepository.currentProjectId.value ?: return@withContext null
            refresh(pid)
            // The project name falls back to "Projet" when the current id is not in the loaded
            // project list.
            val projectName = projectRepository.projects.value.find { it.id == pid }?.name ?: "Projet"
            val stationsSnap = _stations.value
            val shotsSnap = _shots.value
            val entranceId = EntranceReferenceRepository.getOrCreate(app).getEntrancePointId(pid)
            val entrancePoint = entranceId?.let { eid ->
                topoRepository.points.value.find { it.id == eid }
            }
            // The entrance link is built only when an entrance point id is stored and that point
            // is present in topoRepository's current points; otherwise the document is built with
            // null.
            val entranceLink = entrancePoint?.let { pt -> buildTroxEntranceInfo(pt, stationsSnap) }
            TroxSurveyDocument.buildVisualTopoDocument(projectName, stationsSnap, shotsSnap, entranceLink)
        }
}
