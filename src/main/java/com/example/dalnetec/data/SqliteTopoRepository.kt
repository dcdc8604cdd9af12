/*
 * Stores a project's survey data in SQLite and mirrors the current project's rows into five
 * StateFlows: layers, points, polylines with their vertices, and plan and profile sketch
 * annotations. Every public method first reads the current project id from projectRepository and
 * does no database work when it is null; most writes then call refresh, which re-reads all five
 * tables for that project and republishes them. Non-suspend writes are launched on the internal
 * scope and return at once, while suspend ones return only after their write and refresh are done;
 * writes that read before they write go through serialWrites. Sketch strokes are polylines told
 * apart by their name ("Mur plan", "Aire plan", "Mur profil", "Aire profil") and by the layer ids
 * returned from the ensure…StrokeLayerIds methods. The brush erasers replace cut strokes in one
 * transaction and return an undo that restoreEraseBrushUndo replays.
 */
package com.example.dalnetec.data

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.example.dalnetec.data.db.WorkDb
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

/**
 * Topo data stored in SQLite (tables `layers`, `topo_points`, `polylines`, …), filtered on the current project.
 */
class SqliteTopoRepository(
    context: Context,
    private val projectRepository: ProjectRepository,
) : TopoRepository {

    /**
     * The application context is kept rather than the caller's, so this long-lived repository does
     * not hold on to a shorter-lived context; every WorkDb call receives it.
     */
    private val app = context.applicationContext
    /**
     * Every fire-and-forget write and the init collector run in this scope. With a SupervisorJob,
     * one failing launched write does not cancel its siblings or the project collector. Uncaught
     * exceptions from launch reach the handler, which only logs them. cancelBackgroundWork cancels
     * this job.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, throwable ->
            Log.e("SqliteTopoRepository", "Erreur coroutine topo", throwable)
        },
    )

    /**
     * Writes that read before they write run one at a time, in the order they were asked: a line's
     * vertex inserts and its finish, and the lookup-or-insert of the sketch stroke layers.
     */
    private val serialWrites = Dispatchers.IO.limitedParallelism(1)

    /**
     * Each private flow is written only by refresh and clearFlows, and the public property is its
     * read-only view. Each flow starts empty and stays empty until the first refresh for a
     * project.
     */
    private val _layers = MutableStateFlow<List<TopoLayer>>(emptyList())
    override val layers: StateFlow<List<TopoLayer>> = _layers.asStateFlow()

    private val _points = MutableStateFlow<List<TopoPoint>>(emptyList())
    override val points: StateFlow<List<TopoPoint>> = _points.asStateFlow()

    /**
     * Each TopoPolyline published here already carries its vertex list, which refresh assembles
     * from polyline_vertices.
     */
    private val _polylines = MutableStateFlow<List<TopoPolyline>>(emptyList())
    override val polylines: StateFlow<List<TopoPolyline>> = _polylines.asStateFlow()

    private val _planSketchAnnotations = MutableStateFlow<List<PlanSketchAnnotation>>(emptyList())
    override val planSketchAnnotations: StateFlow<List<PlanSketchAnnotation>> =
        _planSketchAnnotations.asStateFlow()

    /**
     * Profile annotations are read from their own table but reuse the plan annotation kind enum.
     */
    private val _profileSketchAnnotations = MutableStateFlow<List<ProfileSketchAnnotation>>(emptyList())
    override val profileSketchAnnotations: StateFlow<List<ProfileSketchAnnotation>> =
        _profileSketchAnnotations.asStateFlow()

    /**
     * Collection starts as soon as the object is constructed and runs on the scope's IO
     * dispatcher.
     */
    init {
        scope.launch {
            try {
                // Every value of currentProjectId is handed to the collector object for as long as
                // the scope lives. Collecting a StateFlow never completes on its own, so this
                // coroutine ends only through cancellation or an exception.
                projectRepository.currentProjectId.collect(SqliteTopoRepositoryCollector(this@SqliteTopoRepository))
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled. Without this, the
                // broader catch below would log it as an error, and cancelBackgroundWork would see
                // a normal completion.
                throw e
            } catch (e: Exception) {
                // Any other failure is logged and collection stops for good. The flows then keep
                // whatever they last held until something calls refresh directly.
                Log.e("SqliteTopoRepository", "Flux projet courant terminé en erreur", e)
            }
        }
    }

    /** Cancels the inner scope (coroutines) and waits until its running work has ended. */
    internal fun cancelBackgroundWork() {
        // After this, writes started with scope.launch by the non-suspend methods no longer run,
        // and none still runs on the database that the caller is about to close.
        runBlocking { scope.coroutineContext.job.cancelAndJoin() }
    }

    /**
     * A database is requested from WorkDb on each call, and no handle is cached in a field here.
     */
    private fun writableDb() = WorkDb.writableDatabase(app)
    private fun readableDb() = WorkDb.readableDatabase(app)

    /**
     * Empties all five flows without touching the database. Observers see no data until the next
     * refresh publishes a project's rows.
     */
    internal fun clearFlows() {
        _layers.value = emptyList()
        _points.value = emptyList()
        _polylines.value = emptyList()
        _planSketchAnnotations.value = emptyList()
        _profileSketchAnnotations.value = emptyList()
    }

    /**
     * Inserts "Calque 1" with sortOrder 0 only when the project has no layer at all. The existence
     * check and the insert form a single SQL statement. A project that already has any layer, even
     * just sketch stroke layers, gets no default layer, so callers cannot assume a layer named
     * "Calque 1" exists.
     */
    internal fun ensureDefaultLayer(projectId: String) {
        val db = writableDb()
        // Idempotent: one default layer per project (no duplicates when calls run at once).
        db.execSQL(
            """
            INSERT INTO layers (id, projectId, name, sortOrder, colorArgb, visible)
            SELECT ?, ?, 'Calque 1', 0, ?, 1
            WHERE NOT EXISTS (SELECT 1 FROM layers WHERE projectId = ?)
            """.trimIndent(),
            arrayOf(
                UUID.randomUUID().toString(),
                projectId,
                DEFAULT_LAYER_COLOR,
                projectId,
            ),
        )
    }

    /**
     * Returns the project's layer with the lowest sortOrder, or null when it has none. A default
     * layer at sortOrder 0 sorts ahead of the sketch stroke layers, which start at 900 and 920.
     */
    private fun defaultLayerId(projectId: String): String? =
        readableDb().rawQuery(
            "SELECT id FROM layers WHERE projectId = ? ORDER BY sortOrder ASC LIMIT 1",
            arrayOf(projectId),
        ).use { c -> if (c.moveToFirst()) c.getString(0) else null }

    /**
     * Reads the StateFlow's value at the moment of the call. A null result (no project open) makes
     * every public method below return early without writing.
     */
    private fun currentProjectId(): String? = projectRepository.currentProjectId.value

    /**
     * Each flow is published on its own and without a transaction, so observers can briefly see
     * new layers alongside old points. Points and polylines are ordered newest first, and
     * annotations oldest first. Refreshes run one at a time, so one that read the tables before a
     * write never publishes after one that read them after it.
     */
    @Synchronized
    internal fun refresh(projectId: String) {
        // A single readable handle serves all five reads. Each flow is assigned as soon as its
        // query finishes, so the layers are published before the points are read.
        val db = readableDb()
        // Layers come back in ascending sortOrder. visible is stored as an integer, and any
        // non-zero value reads as true.
        _layers.value = db.rawQuery(
            "SELECT id, projectId, name, sortOrder, colorArgb, visible FROM layers WHERE projectId = ? ORDER BY sortOrder ASC",
            arrayOf(projectId),
        ).use { c ->
            buildList {
                while (c.moveToNext()) {
                    add(
                        TopoLayer(
                            id = c.getString(0),
                            projectId = c.getString(1),
                            name = c.getString(2),
                            sortOrder = c.getInt(3),
                            colorArgb = c.getInt(4),
                            visible = c.getInt(5) != 0,
                        ),
                    )
                }
            }
        }
        // The isNull checks keep SQL NULL in layerId, alt and note as Kotlin null instead of
        // turning it into a number or an empty string.
        _points.value = db.rawQuery(
            """
            SELECT id, projectId, layerId, name, lat, lon, alt, note, createdAtEpochMillis
            FROM topo_points WHERE projectId = ? ORDER BY createdAtEpochMillis DESC
            """.trimIndent(),
            arrayOf(projectId),
        ).use { c ->
            buildList {
                while (c.moveToNext()) {
                    add(
                        TopoPoint(
                            id = c.getString(0),
                            projectId = c.getString(1),
                            layerId = if (c.isNull(2)) null else c.getString(2),
                            name = c.getString(3),
                            latitude = c.getDouble(4),
                            longitude = c.getDouble(5),
                            altitudeMeters = if (c.isNull(6)) null else c.getDouble(6),
                            note = if (c.isNull(7)) null else c.getString(7),
                            createdAtEpochMillis = c.getLong(8),
                        ),
                    )
                }
            }
        }

        // Polyline rows are read first into PolyRow without vertices, so the vertices can come
        // from one grouped query instead of one query per line. A NULL stroke width reads as 3f, a
        // NULL dashed flag reads as false, and a NULL fill stays null.
        val pRows = db.rawQuery(
            """
            SELECT id, projectId, layerId, name, closed, createdAtEpochMillis, stroke_width_px, fill_color_argb, stroke_dashed
            FROM polylines WHERE projectId = ? ORDER BY createdAtEpochMillis DESC
            """.trimIndent(),
            arrayOf(projectId),
        ).use { c ->
            buildList {
                while (c.moveToNext()) {
                    add(
                        PolyRow(
                            id = c.getString(0),
                            projectId = c.getString(1),
                            layerId = if (c.isNull(2)) null else c.getString(2),
                            name = c.getString(3),
                            closed = c.getInt(4) != 0,
                            createdAtEpochMillis = c.getLong(5),
                            strokeWidthPx = if (c.isNull(6)) 3f else c.getDouble(6).toFloat(),
                            fillColorArgb = if (c.isNull(7)) null else c.getInt(7),
                            strokeDashed = !c.isNull(8) && c.getInt(8) != 0,
                        ),
                    )
                }
            }
        }
        // Maps each polyline id to its vertices in seq order, filled by the single vertex query
        // below.
        val verticesByPolylineId = HashMap<String, MutableList<TopoVertex>>()
        // When the project has no polylines, the vertex query is skipped and the map stays empty.
        if (pRows.isNotEmpty()) {
            // The join limits vertices to this project's polylines. Ordering by polylineId and
            // then seq makes each list fill in seq order; for example, rows (A,0), (A,1), (B,0)
            // give A two vertices and B one. TopoVertex keeps only lat and lon, so a vertex's
            // position in its list is its only record of seq.
            db.rawQuery(
                """
                SELECT pv.polylineId, pv.seq, pv.lat, pv.lon
                FROM polyline_vertices pv
                JOIN polylines p ON p.id = pv.polylineId
                WHERE p.projectId = ?
                ORDER BY pv.polylineId, pv.seq ASC
                """.trimIndent(),
                arrayOf(projectId),
            ).use { c ->
                while (c.moveToNext()) {
                    val polylineId = c.getString(0)
                    val list = verticesByPolylineId.getOrPut(polylineId) { mutableListOf() }
                    list.add(TopoVertex(c.getDouble(2), c.getDouble(3)))
                }
            }
        }
        // Keeps pRows' newest-first order. A polyline with no vertex rows, such as a fresh draft,
        // gets an empty vertex list.
        _polylines.value = pRows.map { pr ->
            TopoPolyline(
                id = pr.id,
                projectId = pr.projectId,
                layerId = pr.layerId,
                name = pr.name,
                closed = pr.closed,
                createdAtEpochMillis = pr.createdAtEpochMillis,
                vertices = verticesByPolylineId[pr.id].orEmpty(),
                strokeWidthPx = pr.strokeWidthPx,
                fillColorArgb = pr.fillColorArgb,
                strokeDashed = pr.strokeDashed,
            )
        }
        // Plan annotations are listed oldest first. A stored kind of exactly "TEXT" maps to TEXT,
        // and any other stored value, including NULL, falls back to DIMENSION.
        _planSketchAnnotations.value = db.rawQuery(
            """
            SELECT id, projectId, kind, e1, n1, e2, n2, label, createdAtEpochMillis
            FROM plan_sketch_annotations WHERE projectId = ? ORDER BY createdAtEpochMillis ASC
            """.trimIndent(),
            arrayOf(projectId),
        ).use { c ->
            buildList {
                while (c.moveToNext()) {
                    val kindDb = c.getString(2)
                    val kind = if (kindDb == "TEXT") PlanSketchAnnotationKind.TEXT else PlanSketchAnnotationKind.DIMENSION
                    add(
                        PlanSketchAnnotation(
                            id = c.getString(0),
                            projectId = c.getString(1),
                            kind = kind,
                            eastM = c.getDouble(3),
                            northM = c.getDouble(4),
                            east2M = if (c.isNull(5)) null else c.getDouble(5),
                            north2M = if (c.isNull(6)) null else c.getDouble(6),
                            label = c.getString(7),
                            createdAtEpochMillis = c.getLong(8),
                        ),
                    )
                }
            }
        }
        // Profile annotations use the same column names as the plan table. Here e1/n1 are read as
        // s and z, and e2/n2 as the optional second point.
        _profileSketchAnnotations.value = db.rawQuery(
            """
            SELECT id, projectId, kind, e1, n1, e2, n2, label, createdAtEpochMillis
            FROM profile_sketch_annotations WHERE projectId = ? ORDER BY createdAtEpochMillis ASC
            """.trimIndent(),
            arrayOf(projectId),
        ).use { c ->
            buildList {
                while (c.moveToNext()) {
                    val kindDb = c.getString(2)
                    val kind = if (kindDb == "TEXT") PlanSketchAnnotationKind.TEXT else PlanSketchAnnotationKind.DIMENSION
                    add(
                        ProfileSketchAnnotation(
                            id = c.getString(0),
                            projectId = c.getString(1),
                            kind = kind,
                            sM = c.getDouble(3),
                            zM = c.getDouble(4),
                            s2M = if (c.isNull(5)) null else c.getDouble(5),
                            z2M = if (c.isNull(6)) null else c.getDouble(6),
                            label = c.getString(7),
                            createdAtEpochMillis = c.getLong(8),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Holds one polylines row between the polyline query and the vertex query, before it becomes a
     * TopoPolyline.
     */
    private data class PolyRow(
        val id: String,
        val projectId: String,
        val layerId: String?,
        val name: String,
        val closed: Boolean,
        val createdAtEpochMillis: Long,
        val strokeWidthPx: Float,
        val fillColorArgb: Int?,
        val strokeDashed: Boolean,
    )

    /**
     * Returns before the insert happens. The new point appears in points only once the launched
     * coroutine's refresh has run.
     */
    override fun addPoint(
        name: String,
        latitude: Double,
        longitude: Double,
        altitudeMeters: Double?,
        note: String?,
    ) {
        /**
         * The project id is read on the caller's thread before the launch. The insert and its
         * refresh target that project even if the current project changes before the coroutine
         * runs.
         */
        val pid = currentProjectId() ?: return
        scope.launch(Dispatchers.IO) {
            // The default layer is ensured first so the point can take the first layer's id. If no
            // layer is found, lid is null and the column is stored as NULL.
            ensureDefaultLayer(pid)
            val lid = defaultLayerId(pid)
            val id = UUID.randomUUID().toString()
            writableDb().insert(
                "topo_points",
                null,
                ContentValues().apply {
                    put("id", id)
                    put("projectId", pid)
                    put("layerId", lid)
                    // A blank or whitespace-only name is stored as "Point".
                    put("name", name.ifBlank { "Point" })
                    put("lat", latitude)
                    put("lon", longitude)
                    // A null altitude or note leaves its column out of the insert, so the column's
                    // default applies.
                    altitudeMeters?.let { put("alt", it) }
                    note?.let { put("note", it) }
                    // The insert time sets the point's newest-first position in refresh.
                    put("createdAtEpochMillis", System.currentTimeMillis())
                },
            )
            refresh(pid)
        }
    }

    /**
     * Unlike addPoint, a blank name is stored as given, and a null note or altitude is written as
     * NULL, which clears any earlier value.
     */
    override fun updatePoint(
        id: String,
        name: String,
        latitude: Double,
        longitude: Double,
        note: String?,
        altitudeMeters: Double?,
    ) {
        val pid = currentProjectId() ?: return
        scope.launch(Dispatchers.IO) {
            // The projectId condition keeps an id from another project from matching. An unknown
            // id updates nothing, but refresh still runs.
            writableDb().update(
                "topo_points",
                ContentValues().apply {
                    put("name", name)
                    put("lat", latitude)
                    put("lon", longitude)
                    if (note == null) putNull("note") else put("note", note)
                    if (altitudeMeters == null) putNull("alt") else put("alt", altitudeMeters)
                },
                "id = ? AND projectId = ?",
                arrayOf(id, pid),
            )
            refresh(pid)
        }
    }

    /**
     * Same project scoping as updatePoint. Deleting an absent id removes nothing and still
     * refreshes.
     */
    override fun deletePoint(id: String) {
        val pid = currentProjectId() ?: return
        scope.launch(Dispatchers.IO) {
            writableDb().delete("topo_points", "id = ? AND projectId = ?", arrayOf(id, pid))
            refresh(pid)
        }
    }

    /**
     * Suspends until the draft row exists and refresh has published it, then returns its id. It
     * returns null when no project is open or no layer can be found. The draft has no vertices, is
     * open, has width 10.0 and no fill, and its stroke_dashed is left unset, which refresh reads
     * as false when NULL.
     */
    override suspend fun createPolylineDraft(name: String): String? = withContext(Dispatchers.IO) {
        val pid = currentProjectId() ?: return@withContext null
        ensureDefaultLayer(pid)
        val lid = defaultLayerId(pid) ?: return@withContext null
        val id = UUID.randomUUID().toString()
        // A blank name becomes "Ligne".
        val label = name.ifBlank { "Ligne" }
        writableDb().insert(
            "polylines",
            null,
            ContentValues().apply {
                put("id", id)
                put("projectId", pid)
                put("layerId", lid)
                put("name", label)
                put("closed", 0)
                put("stroke_width_px", 10.0)
                putNull("fill_color_argb")
                put("createdAtEpochMillis", System.currentTimeMillis())
            },
        )
        // refresh runs before the id is returned, so a caller that reads polylines afterwards
        // already sees the draft.
        refresh(pid)
        id
    }

    /**
     * Runs on serialWrites, so each vertex insert finishes before the next starts. Two quick taps
     * therefore cannot read the same MAX(seq) and store the same seq.
     */
    override fun addPolylineVertex(polylineId: String, latitude: Double, longitude: Double) {
        val pid = currentProjectId() ?: return
        scope.launch(serialWrites) {
            val db = writableDb()
            // The transaction makes the seq lookup and the insert commit or roll back together.
            db.beginTransaction()
            try {
                // The next seq is the largest existing seq plus one, starting at 0. With no
                // vertices, COALESCE gives -1 + 1 = 0; with seqs 0, 1 and 2 stored, it gives 3.
                val nextSeq = DatabaseUtils.longForQuery(
                    db,
                    "SELECT COALESCE(MAX(seq), -1) + 1 FROM polyline_vertices WHERE polylineId = ?",
                    arrayOf(polylineId),
                ).toInt()
                val rowId = db.insert(
                    "polyline_vertices",
                    null,
                    ContentValues().apply {
                        put("polylineId", polylineId)
                        put("seq", nextSeq)
                        put("lat", latitude)
                        put("lon", longitude)
                    },
                )
                // insert returns -1 on failure. The transaction is then left unmarked, so
                // endTransaction rolls it back, and refresh below still runs.
                if (rowId == -1L) {
                    Log.w("SqliteTopoRepository", "Échec insertion sommet polyligne (polylineId=$polylineId, seq=$nextSeq)")
                } else {
                    db.setTransactionSuccessful()
                }
            } finally {
                db.endTransaction()
            }
            // refresh runs after endTransaction, so it reads the committed state.
            refresh(pid)
        }
    }

    /**
     * The closed flag is never changed here. A line with 2 or more vertices is kept exactly as
     * drawn.
     */
    override fun finalizePolyline(polylineId: String) {
        val pid = currentProjectId() ?: return
        scope.launch(serialWrites) {
            val n = DatabaseUtils.longForQuery(
                readableDb(),
                "SELECT COUNT(*) FROM polyline_vertices WHERE polylineId = ?",
                arrayOf(polylineId),
            )
            // A draft left with fewer than 2 vertices is deleted, so that a single tap leaves no
            // stray line. The vertices asked for before run first on serialWrites.
            if (n < 2L) {
                // Removes only the polylines row, scoped to the project, when the vertex count is
                // 0 or 1.
                writableDb().delete("polylines", "id = ? AND projectId = ?", arrayOf(polylineId, pid))
            }
            refresh(pid)
        }
    }

    /**
     * Suspends until the delete and refresh are done, unlike deletePolyline, which only launches
     * them.
     */
    override suspend fun deletePolylineSync(id: String) {
        withContext(Dispatchers.IO) {
            val pid = currentProjectId() ?: return@withContext
            writableDb().delete("polylines", "id = ? AND projectId = ?", arrayOf(id, pid))
            refresh(pid)
        }
    }

    /**
     * Returns at once. The delete and refresh run later in the scope.
     */
    override fun deletePolyline(id: String) {
        val pid = currentProjectId() ?: return
        scope.launch(Dispatchers.IO) {
            writableDb().delete("polylines", "id = ? AND projectId = ?", arrayOf(id, pid))
            refresh(pid)
        }
    }

    /**
     * The default layer is ensured before refresh, so after this call the current project has at
     * least one layer.
     */
    override suspend fun reloadCurrentProjectTopo() {
        withContext(Dispatchers.IO) {
            val pid = currentProjectId() ?: return@withContext
            ensureDefaultLayer(pid)
            refresh(pid)
        }
    }

    // On serialWrites: two calls at once (a sketch's start-up load and its refresh) would each
    // insert the missing layers, and a stroke could land on a copy that the exports do not read.
    override suspend fun ensurePlanSketchStrokeLayerIds(): List<String> =
        withContext(serialWrites) {
            // With no project, returns an empty list and creates nothing.
            val pid = currentProjectId() ?: return@withContext emptyList()
            ensureDefaultLayer(pid)
            val db = writableDb()
            // Renames the project's "Plan · mur noir" layer to "Plan · mur marron" with the marron
            // color, keeping its id. Strokes already on that layer then belong to the first stroke
            // layer, and no second layer is inserted for that name below. Without such a layer,
            // this update changes nothing.
            db.update(
                "layers",
                ContentValues().apply {
                    put("name", "Plan · mur marron")
                    put("colorArgb", 0xFF795548.toInt()) // marron
                },
                "projectId = ? AND name = ?",
                arrayOf(pid, "Plan · mur noir"),
            )
            // Eight name and color pairs. Their order sets the order of the returned ids and the
            // sortOrder of any layer inserted below.
            val wanted = listOf(
                "Plan · mur marron" to 0xFF795548.toInt(),
                "Plan · mur gris" to 0xFF757575.toInt(),
                "Plan · mur rouge" to 0xFFD32F2F.toInt(),
                "Plan · mur bleu" to 0xFF1565C0.toInt(),
                "Plan · mur jaune" to 0xFFF9A825.toInt(),
                "Plan · mur blanc" to 0xFFFFFFFF.toInt(),
                "Plan · mur vert" to 0xFF2E7D32.toInt(),
                "Plan · mur orange" to 0xFFF57C00.toInt(),
            )
            val out = ArrayList<String>(wanted.size)
            // Plan stroke layers take sortOrder 900 to 907, which keeps them apart from the
            // default layer at 0 and the profile layers at 920 and up.
            var sortOrder = 900
            for ((name, color) in wanted) {
                // The layer is found by exact name within the project, and the first match is
                // taken.
                var lid =
                    readableDb().rawQuery(
                        "SELECT id FROM layers WHERE projectId = ? AND name = ? LIMIT 1",
                        arrayOf(pid, name),
                    ).use { c -> if (c.moveToFirst()) c.getString(0) else null }
                // A layer is inserted only when none has this name. An existing layer keeps its
                // own color, sortOrder and visibility.
                if (lid == null) {
                    lid = UUID.randomUUID().toString()
                    db.insert(
                        "layers",
                        null,
                        ContentValues().apply {
                            put("id", lid)
                            put("projectId", pid)
                            put("name", name)
                            put("sortOrder", sortOrder)
                            put("colorArgb", color)
                            put("visible", 1)
                        },
                    )
                }
                // The result holds one id per wanted entry, eight in all, in wanted order, whether
                // each layer was found or just created.
                out.add(lid)
                // The counter advances for existing layers too, so a layer inserted later still
                // gets its list slot; for example, a missing "Plan · mur rouge" is inserted with
                // 902.
                sortOrder++
            }
            // refresh publishes any renamed or inserted layers before the ids are returned.
            refresh(pid)
            out
        }

    // On serialWrites: two calls at once (a sketch's start-up load and its refresh) would each
    // insert the missing layers, and a stroke could land on a copy that the exports do not read.
    override suspend fun ensureProfileSketchStrokeLayerIds(): List<String> =
        withContext(serialWrites) {
            // With no project, returns an empty list and creates nothing.
            val pid = currentProjectId() ?: return@withContext emptyList()
            ensureDefaultLayer(pid)
            val db = writableDb()
            // Same rename as the plan version: an old "Profil · mur noir" layer becomes "Profil ·
            // mur marron" and keeps its id.
            db.update(
                "layers",
                ContentValues().apply {
                    put("name", "Profil · mur marron")
                    put("colorArgb", 0xFF795548.toInt()) // marron
                },
                "projectId = ? AND name = ?",
                arrayOf(pid, "Profil · mur noir"),
            )
            // Same eight colors as the plan list, with "Profil" names. The list order is the order
            // of the returned ids.
            val wanted = listOf(
                "Profil · mur marron" to 0xFF795548.toInt(),
                "Profil · mur gris" to 0xFF757575.toInt(),
                "Profil · mur rouge" to 0xFFD32F2F.toInt(),
                "Profil · mur bleu" to 0xFF1565C0.toInt(),
                "Profil · mur jaune" to 0xFFF9A825.toInt(),
                "Profil · mur blanc" to 0xFFFFFFFF.toInt(),
                "Profil · mur vert" to 0xFF2E7D32.toInt(),
                "Profil · mur orange" to 0xFFF57C00.toInt(),
            )
            val out = ArrayList<String>(wanted.size)
            // Profile stroke layers take sortOrder 920 to 927, following the same rule as the plan
            // layers, where the slot advances for found layers too.
            var sortOrder = 920
            for ((name, color) in wanted) {
                var lid =
                    readableDb().rawQuery(
                        "SELECT id FROM layers WHERE projectId = ? AND name = ? LIMIT 1",
                        arrayOf(pid, name),
                    ).use { c -> if (c.moveToFirst()) c.getString(0) else null }
                if (lid == null) {
                    lid = UUID.randomUUID().toString()
                    db.insert(
                        "layers",
                        null,
                        ContentValues().apply {
                            put("id", lid)
                            put("projectId", pid)
                            put("name", name)
                            put("sortOrder", sortOrder)
                            put("colorArgb", color)
                            put("visible", 1)
                        },
                    )
                }
                out.add(lid)
                sortOrder++
            }
            refresh(pid)
            out
        }

    /**
     * Inserts a polyline row and then one vertex row per point, with seq running from 0 to n-1. It
     * opens no transaction of its own, so it takes part in whatever transaction the caller has
     * open. It returns the new random id and does not refresh.
     */
    private fun insertPlanSketchPolylineInternal(
        db: SQLiteDatabase,
        pid: String,
        layerId: String,
        vertices: List<TopoVertex>,
        strokeWidthPx: Float,
        closed: Boolean,
        name: String,
        fillColorArgb: Int?,
        strokeDashed: Boolean = false,
    ): String {
        val id = UUID.randomUUID().toString()
        db.insert(
            "polylines",
            null,
            ContentValues().apply {
                put("id", id)
                put("projectId", pid)
                put("layerId", layerId)
                put("name", name)
                put("closed", if (closed) 1 else 0)
                // The stored width is limited to the range 1 to 128; for example, 0.5 is stored as
                // 1.0 and 200 as 128.0.
                put("stroke_width_px", strokeWidthPx.toDouble().coerceIn(1.0, 128.0))
                if (fillColorArgb == null) putNull("fill_color_argb") else put("fill_color_argb", fillColorArgb)
                put("stroke_dashed", if (strokeDashed) 1 else 0)
                put("createdAtEpochMillis", System.currentTimeMillis())
            },
        )
        // seq is the list index, so the stored order matches the order of the given vertices.
        vertices.forEachIndexed { index, v ->
            db.insert(
                "polyline_vertices",
                null,
                ContentValues().apply {
                    put("polylineId", id)
                    put("seq", index)
                    put("lat", v.latitude)
                    put("lon", v.longitude)
                },
            )
        }
        return id
    }

    /**
     * Re-creates a polyline with its original id, createdAt, width, fill, dash and vertex order. A
     * restored stroke therefore keeps its identity and its place in the time ordering. Unlike the
     * insert above, the width is not clamped. A polyline without a layerId is not inserted.
     */
    private fun insertWallPolylineExact(
        db: SQLiteDatabase,
        pid: String,
        poly: TopoPolyline,
    ) {
        val layerId = poly.layerId ?: return
        db.insert(
            "polylines",
            null,
            ContentValues().apply {
                put("id", poly.id)
                put("projectId", pid)
                put("layerId", layerId)
                put("name", poly.name)
                put("closed", if (poly.closed) 1 else 0)
                put("stroke_width_px", poly.strokeWidthPx.toDouble())
                if (poly.fillColorArgb == null) putNull("fill_color_argb") else put("fill_color_argb", poly.fillColorArgb)
                put("stroke_dashed", if (poly.strokeDashed) 1 else 0)
                put("createdAtEpochMillis", poly.createdAtEpochMillis)
            },
        )
        poly.vertices.forEachIndexed { index, v ->
            db.insert(
                "polyline_vertices",
                null,
                ContentValues().apply {
                    put("polylineId", poly.id)
                    put("seq", index)
                    put("lat", v.latitude)
                    put("lon", v.longitude)
                },
            )
        }
    }

    /**
     * Holds one stroke row between the polyline query and the vertex query in
     * loadSketchStrokePolylines.
     */
    private data class WallPolyRow(
        val id: String,
        val projectId: String,
        val layerId: String?,
        val name: String,
        val closed: Boolean,
        val createdAtEpochMillis: Long,
        val strokeWidthPx: Float,
        val fillColorArgb: Int?,
        val strokeDashed: Boolean,
    )

    /**
     * Loads this project's strokes that carry either of the two given names and sit on one of the
     * given layers, oldest first, with their vertices. Both brush erasers use it.
     */
    private fun loadSketchStrokePolylines(
        db: SQLiteDatabase,
        pid: String,
        layerIds: List<String>,
        wallName: String,
        areaName: String,
    ): List<TopoPolyline> {
        /**
         * Duplicate layer ids are dropped. With no ids left, an empty list is returned without
         * querying.
         */
        val ids = layerIds.toSet()
        if (ids.isEmpty()) return emptyList()
        /**
         * One placeholder per distinct layer id; for example, three ids give "?,?,?".
         */
        val ph = ids.joinToString(",") { "?" }
        /**
         * The argument order of project, wall name, area name and then layer ids matches the
         * placeholder order. The same array serves both queries below, because their WHERE clauses
         * use the same placeholders in the same order.
         */
        val args = buildList {
            add(pid)
            add(wallName)
            add(areaName)
            addAll(ids)
        }.toTypedArray()
        val wallRows =
            db.rawQuery(
                """
                SELECT id, projectId, layerId, name, closed, createdAtEpochMillis, stroke_width_px, fill_color_argb, stroke_dashed
                FROM polylines WHERE projectId = ? AND name IN (?, ?) AND layerId IN ($ph)
                ORDER BY createdAtEpochMillis ASC
                """.trimIndent(),
                args,
            ).use { c ->
                buildList {
                    while (c.moveToNext()) {
                        add(
                            WallPolyRow(
                                id = c.getString(0),
                                projectId = c.getString(1),
                                layerId = if (c.isNull(2)) null else c.getString(2),
                                name = c.getString(3),
                                closed = c.getInt(4) != 0,
                                createdAtEpochMillis = c.getLong(5),
                                strokeWidthPx = if (c.isNull(6)) 3f else c.getDouble(6).toFloat(),
                                fillColorArgb = if (c.isNull(7)) null else c.getInt(7),
                                strokeDashed = !c.isNull(8) && c.getInt(8) != 0,
                            ),
                        )
                    }
                }
            }
        /**
         * With no matching strokes, the vertex query is skipped.
         */
        if (wallRows.isEmpty()) return emptyList()
        val verticesByPolyId = HashMap<String, MutableList<TopoVertex>>()
        /**
         * Uses the same filter through the join, ordered by polyline and then seq, so each
         * stroke's list fills in drawing order.
         */
        db.rawQuery(
            """
            SELECT pv.polylineId, pv.seq, pv.lat, pv.lon
            FROM polyline_vertices pv
            JOIN polylines p ON p.id = pv.polylineId
            WHERE p.projectId = ? AND p.name IN (?, ?) AND p.layerId IN ($ph)
            ORDER BY pv.polylineId, pv.seq ASC
            """.trimIndent(),
            args,
        ).use { c ->
            while (c.moveToNext()) {
                val plid = c.getString(0)
                verticesByPolyId.getOrPut(plid) { mutableListOf() }
                    .add(TopoVertex(c.getDouble(2), c.getDouble(3)))
            }
        }
        /**
         * Keeps the oldest-first order. A stroke without vertex rows gets an empty list.
         */
        return wallRows.map { r ->
            TopoPolyline(
                id = r.id,
                projectId = r.projectId,
                layerId = r.layerId,
                name = r.name,
                closed = r.closed,
                createdAtEpochMillis = r.createdAtEpochMillis,
                vertices = verticesByPolyId[r.id].orEmpty(),
                strokeWidthPx = r.strokeWidthPx,
                fillColorArgb = r.fillColorArgb,
                strokeDashed = r.strokeDashed,
            )
        }
    }

    /**
     * Returns null without writing when no project is open or the shape is too small. An open wall
     * needs at least 2 vertices and a closed one at least 3; for example, 2 vertices with closed =
     * true is refused. The stroke is named "Mur plan" and has no fill.
     */
    override suspend fun addWallPolyline(
        layerId: String,
        vertices: List<TopoVertex>,
        strokeWidthPx: Float,
        closed: Boolean,
        strokeDashed: Boolean,
    ): String? =
        withContext(Dispatchers.IO) {
            val pid = currentProjectId() ?: return@withContext null
            // For example, 2 vertices with closed = false passes, while 1 vertex fails either way.
            if (vertices.size < 2 || (closed && vertices.size < 3)) return@withContext null
            val db = writableDb()
            val id = insertPlanSketchPolylineInternal(
                db, pid, layerId, vertices, strokeWidthPx, closed, "Mur plan", null, strokeDashed,
            )
            refresh(pid)
            id
        }

    /**
     * An area is always stored closed, with the given fill and without dashes, and it needs at
     * least 3 vertices.
     */
    override suspend fun addPlanAreaPolyline(
        layerId: String,
        vertices: List<TopoVertex>,
        strokeWidthPx: Float,
        fillColorArgb: Int,
    ): String? =
        withContext(Dispatchers.IO) {
            val pid = currentProjectId() ?: return@withContext null
            if (vertices.size < 3) return@withContext null
            val db = writableDb()
            val id = insertPlanSketchPolylineInternal(
                db, pid, layerId, vertices, strokeWidthPx, closed = true, name = "Aire plan",
                fillColorArgb = fillColorArgb, strokeDashed = false,
            )
            refresh(pid)
            id
        }

    /**
     * Same rules as addWallPolyline, but the stroke is named "Mur profil", which is the name the
     * profile eraser and undo look for.
     */
    override suspend fun addProfileWallPolyline(
        layerId: String,
        vertices: List<TopoVertex>,
        strokeWidthPx: Float,
        closed: Boolean,
        strokeDashed: Boolean,
    ): String? =
        withContext(Dispatchers.IO) {
            val pid = currentProjectId() ?: return@withContext null
            if (vertices.size < 2 || (closed && vertices.size < 3)) return@withContext null
            val db = writableDb()
            val id = insertPlanSketchPolylineInternal(
                db, pid, layerId, vertices, strokeWidthPx, closed, "Mur profil", null, strokeDashed,
            )
            refresh(pid)
            id
        }

    /**
     * Same rules as addPlanAreaPolyline, with the name "Aire profil".
     */
    override suspend fun addProfileAreaPolyline(
        layerId: String,
        vertices: List<TopoVertex>,
        strokeWidthPx: Float,
        fillColorArgb: Int,
    ): String? =
        withContext(Dispatchers.IO) {
            val pid = currentProjectId() ?: return@withContext null
            if (vertices.size < 3) return@withContext null
            val db = writableDb()
            val id = insertPlanSketchPolylineInternal(
                db, pid, layerId, vertices, strokeWidthPx, closed = true, name = "Aire profil",
                fillColorArgb = fillColorArgb, strokeDashed = false,
            )
            refresh(pid)
            id
        }

    /**
     * Deletes the newest plan stroke, wall or area, on the given layers and returns true. It
     * returns false when no project is open, the layer list is empty, or no stroke matches.
     * Ordering by id after createdAt breaks ties between strokes made in the same millisecond, so
     * the choice stays the same from call to call.
     */
    override suspend fun deleteLastPlanWallPolyline(planLayerIds: List<String>): Boolean =
        withContext(Dispatchers.IO) {
            val pid = currentProjectId() ?: return@withContext false
            val ids = planLayerIds.toSet()
            if (ids.isEmpty()) return@withContext false
            val ph = ids.joinToString(",") { "?" }
            val polyId =
                readableDb().rawQuery(
                    """
                    SELECT id FROM polylines
                    WHERE projectId = ? AND name IN (?, ?) AND layerId IN ($ph)
                    ORDER BY createdAtEpochMillis DESC, id DESC
                    LIMIT 1
                    """.trimIndent(),
                    arrayOf(pid, "Mur plan", "Aire plan") + ids.toTypedArray(),
                ).use { c ->
                    if (c.moveToFirst()) c.getString(0) else null
                } ?: return@withContext false
            // The delete is scoped by id and project, and refresh runs only when a stroke was
            // found.
            writableDb().delete("polylines", "id = ? AND projectId = ?", arrayOf(polyId, pid))
            refresh(pid)
            true
        }

    /**
     * Same as the plan version, limited to the names "Mur profil" and "Aire profil".
     */
    override suspend fun deleteLastProfileWallPolyline(profileLayerIds: List<String>): Boolean =
        withContext(Dispatchers.IO) {
            val pid = currentProjectId() ?: return@withContext false
            val ids = profileLayerIds.toSet()
            if (ids.isEmpty()) return@withContext false
            val ph = ids.joinToString(",") { "?" }
            val polyId =
                readableDb().rawQuery(
                    """
                    SELECT id FROM polylines
                    WHERE projectId = ? AND name IN (?, ?) AND layerId IN ($ph)
                    ORDER BY createdAtEpochMillis DESC, id DESC
                    LIMIT 1
                    """.trimIndent(),
                    arrayOf(pid, "Mur profil", "Aire profil") + ids.toTypedArray(),
                ).use { c ->
                    if (c.moveToFirst()) c.getString(0) else null
                } ?: return@withContext false
            writableDb().delete("polylines", "id = ? AND projectId = ?", arrayOf(polyId, pid))
            refresh(pid)
            true
        }

    /**
     * Deletes the pieces an erase created, then reinserts the original strokes with their old ids,
     * all in one transaction, so a failure partway leaves neither half applied. The replacement
     * deletes match on id alone.
     */
    override suspend fun restoreEraseBrushUndo(undo: EraseBrushUndo) {
        withContext(Dispatchers.IO) {
            val pid = currentProjectId() ?: return@withContext
            val db = writableDb()
            db.beginTransaction()
            try {
                for (id in undo.replacementPolylineIds) {
                    db.delete("polylines", "id = ?", arrayOf(id))
                }
                for (poly in undo.restoredPolylines) {
                    insertWallPolylineExact(db, pid, poly)
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            refresh(pid)
        }
    }

    /**
     * The vertex is found by polyline id and seq. When no row matches, nothing changes, but
     * refresh still runs.
     */
    override suspend fun updateWallPolylineVertex(
        polylineId: String,
        seq: Int,
        latitude: Double,
        longitude: Double,
    ) = withContext(Dispatchers.IO) {
        val pid = currentProjectId() ?: return@withContext
        writableDb().update(
            "polyline_vertices",
            ContentValues().apply {
                put("lat", latitude)
                put("lon", longitude)
            },
            "polylineId = ? AND seq = ?",
            arrayOf(polylineId, seq.toString()),
        )
        refresh(pid)
    }

    /**
     * A blank id is replaced by a new random id, and the id actually stored is returned. With no
     * project open, the annotation's own id is returned and nothing is written. The creation time
     * comes from the annotation, not the clock.
     */
    override suspend fun addPlanSketchAnnotation(annotation: PlanSketchAnnotation): String =
        withContext(Dispatchers.IO) {
            val pid = currentProjectId() ?: return@withContext annotation.id
            val id = if (annotation.id.isBlank()) UUID.randomUUID().toString() else annotation.id
            // The kind is stored as "TEXT" or "DIMENSION", the strings refresh maps back.
            val kindDb = when (annotation.kind) {
                PlanSketchAnnotationKind.TEXT -> "TEXT"
                PlanSketchAnnotationKind.DIMENSION -> "DIMENSION"
            }
            writableDb().insert(
                "plan_sketch_annotations",
                null,
                ContentValues().apply {
                    put("id", id)
                    put("projectId", pid)
                    put("kind", kindDb)
                    put("e1", annotation.eastM)
                    put("n1", annotation.northM)
                    // A missing second point is written as NULL in e2 and n2, which refresh reads
                    // back as null.
                    annotation.east2M?.let { put("e2", it) } ?: putNull("e2")
                    annotation.north2M?.let { put("n2", it) } ?: putNull("n2")
                    put("label", annotation.label)
                    put("createdAtEpochMillis", annotation.createdAtEpochMillis)
                },
            )
            refresh(pid)
            id
        }

    /**
     * Scoped by project. Deleting an absent id removes nothing and still refreshes.
     */
    override suspend fun deletePlanSketchAnnotation(id: String) =
        withContext(Dispatchers.IO) {
            val pid = currentProjectId() ?: return@withContext
            writableDb().delete("plan_sketch_annotations", "id = ? AND projectId = ?", arrayOf(id, pid))
            refresh(pid)
        }

    /**
     * Same rules as addPlanSketchAnnotation, with s and z stored in the e1/n1 columns and s2 and
     * z2 in e2/n2.
     */
    override suspend fun addProfileSketchAnnotation(annotation: ProfileSketchAnnotation): String =
        withContext(Dispatchers.IO) {
            val pid = currentProjectId() ?: return@withContext annotation.id
            val id = if (annotation.id.isBlank()) UUID.randomUUID().toString() else annotation.id
            val kindDb = when (annotation.kind) {
                PlanSketchAnnotationKind.TEXT -> "TEXT"
                PlanSketchAnnotationKind.DIMENSION -> "DIMENSION"
            }
            writableDb().insert(
                "profile_sketch_annotations",
                null,
                ContentValues().apply {
                    put("id", id)
                    put("projectId", pid)
                    put("kind", kindDb)
                    put("e1", annotation.sM)
                    put("n1", annotation.zM)
                    annotation.s2M?.let { put("e2", it) } ?: putNull("e2")
                    annotation.z2M?.let { put("n2", it) } ?: putNull("n2")
                    put("label", annotation.label)
                    put("createdAtEpochMillis", annotation.createdAtEpochMillis)
                },
            )
            refresh(pid)
            id
        }

    override suspend fun deleteProfileSketchAnnotation(id: String) =
        withContext(Dispatchers.IO) {
            val pid = currentProjectId() ?: return@withContext
            writableDb().delete("profile_sketch_annotations", "id = ? AND projectId = ?", arrayOf(id, pid))
            refresh(pid)
        }

    /**
     * Loads the plan strokes on the given layers and asks PlanWallErase for each one's replacement
     * chains. A stroke with a result is deleted and its surviving pieces are inserted, all inside
     * one transaction. It returns how many strokes were changed, plus an undo holding copies of
     * the originals and the ids of the pieces.
     */
    override suspend fun erasePlanWallBrush(
        planLayerIds: List<String>,
        brush: List<TopoVertex>,
        radiusM: Double,
    ): EraseBrushOutcome =
        withContext(Dispatchers.IO) {
            // With no project, no layers or an empty brush, the result is a count of 0 with no
            // undo.
            val pid = currentProjectId() ?: return@withContext EraseBrushOutcome(0, null)
            if (planLayerIds.isEmpty() || brush.isEmpty()) return@withContext EraseBrushOutcome(0, null)
            val db = writableDb()
            // The strokes are read before the transaction opens, oldest first.
            val wallRows = loadSketchStrokePolylines(db, pid, planLayerIds, "Mur plan", "Aire plan")
            val restoredPolylines = ArrayList<TopoPolyline>()
            val replacementIds = ArrayList<String>()
            var erased = 0
            db.beginTransaction()
            try {
                for (wall in wallRows) {
                    // A null result leaves this stroke untouched and uncounted.
                    val segments = PlanWallErase.replacementChains(wall, brush, radiusM) ?: continue
                    // The copy gets its own vertex list, so the undo does not share the list built
                    // while loading.
                    restoredPolylines += wall.copy(vertices = wall.vertices.toList())
                    // The original row goes before its pieces are added, and the pieces get new
                    // random ids.
                    db.delete("polylines", "id = ?", arrayOf(wall.id))
                    val layerId = wall.layerId ?: continue
                    segments.forEach { (vertices, closed) ->
                        if (vertices.size >= 2) {
                            // A piece stays a filled area only when the original had a fill, the
                            // piece is closed and it has at least 3 vertices. For example, a
                            // filled area cut into an open chain of 4 vertices comes back as a
                            // "Mur plan" without fill, keeping the original's dash setting.
                            val area =
                                wall.fillColorArgb != null && closed && vertices.size >= 3
                            replacementIds +=
                                insertPlanSketchPolylineInternal(
                                    db,
                                    pid,
                                    layerId,
                                    vertices,
                                    wall.strokeWidthPx,
                                    closed,
                                    if (area) "Aire plan" else "Mur plan",
                                    fillColorArgb = if (area) wall.fillColorArgb else null,
                                    strokeDashed = if (!area) wall.strokeDashed else false,
                                )
                        }
                    }
                    // Counts each stroke that was replaced, including one whose pieces all had
                    // fewer than 2 vertices and were dropped.
                    erased++
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // refresh runs only when at least one stroke changed.
            if (erased > 0) refresh(pid)
            // The undo is null when nothing changed. Otherwise, passing it to
            // restoreEraseBrushUndo deletes the pieces by id and reinserts the originals.
            EraseBrushOutcome(
                modifiedSourceCount = erased,
                undo =
                    if (erased > 0) {
                        EraseBrushUndo(
                            restoredPolylines = restoredPolylines,
                            replacementPolylineIds = replacementIds,
                        )
                    } else {
                        null
                    },
            )
        }

    /**
     * Same steps as erasePlanWallBrush, limited to "Mur profil" and "Aire profil" strokes on the
     * given profile layers, and using the same PlanWallErase chain splitting.
     */
    override suspend fun eraseProfileWallBrush(
        profileLayerIds: List<String>,
        brush: List<TopoVertex>,
        radiusM: Double,
    ): EraseBrushOutcome =
        withContext(Dispatchers.IO) {
            // With no project, no layers or an empty brush, the result is a count of 0 with no
            // undo.
            val pid = currentProjectId() ?: return@withContext EraseBrushOutcome(0, null)
            if (profileLayerIds.isEmpty() || brush.isEmpty()) return@withContext EraseBrushOutcome(0, null)
            val db = writableDb()
            val wallRows = loadSketchStrokePolylines(db, pid, profileLayerIds, "Mur profil", "Aire profil")
            val restoredPolylines = ArrayList<TopoPolyline>()
            val replacementIds = ArrayList<String>()
            var erased = 0
            db.beginTransaction()
            try {
                for (wall in wallRows) {
                    // A null result leaves this stroke untouched and uncounted.
                    val segments = PlanWallErase.replacementChains(wall, brush, radiusM) ?: continue
                    restoredPolylines += wall.copy(vertices = wall.vertices.toList())
                    db.delete("polylines", "id = ?", arrayOf(wall.id))
                    val layerId = wall.layerId ?: continue
                    segments.forEach { (vertices, closed) ->
                        if (vertices.size >= 2) {
                            // The same area rule as the plan eraser: the piece needs a fill, must
                            // be closed and needs 3 or more vertices, or else it becomes a "Mur
                            // profil".
                            val area =
                                wall.fillColorArgb != null && closed && vertices.size >= 3
                            replacementIds +=
                                insertPlanSketchPolylineInternal(
                                    db,
                                    pid,
                                    layerId,
                                    vertices,
                                    wall.strokeWidthPx,
                                    closed,
                                    if (area) "Aire profil" else "Mur profil",
                                    fillColorArgb = if (area) wall.fillColorArgb else null,
                                    strokeDashed = if (!area) wall.strokeDashed else false,
                                )
                        }
                    }
                    erased++
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // refresh runs only when something changed, and the undo below is null otherwise.
            if (erased > 0) refresh(pid)
            EraseBrushOutcome(
                modifiedSourceCount = erased,
                undo =
                    if (erased > 0) {
                        EraseBrushUndo(
                            restoredPolylines = restoredPolylines,
                            replacementPolylineIds = replacementIds,
                        )
                    } else {
                        null
                    },
            )
        }

}
