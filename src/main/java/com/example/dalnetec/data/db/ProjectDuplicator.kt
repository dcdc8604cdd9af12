/*
 * Copies one project's rows into a new project inside a single SQLite transaction, then carries
 * its entrance reference across. duplicateProjectData inserts the project row first and then calls
 * each copier in dependency order. Layers, topo points, polylines and survey stations each return
 * an old-to-new id map. Topo points and polylines use the layer map to rewrite their layerId, the
 * polyline map drives the vertex copy, and shots use the station map for both of their endpoints.
 * Each copied layer, point, polyline, annotation, station and shot gets a new random UUID. Only
 * after the transaction ends does the topo point map feed the entrance lookup, which goes through
 * the repository rather than db.
 */
package com.example.dalnetec.data.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.example.dalnetec.data.EntranceReferenceRepository
import java.util.UUID
import kotlinx.coroutines.runBlocking

/**
 * Copies everything a project holds (layers, topo points, polylines, vertices, sketch
 * annotations, survey stations and shots) into a new project with a new projectId.
 *
 * The entrance reference ([EntranceReferenceRepository]) is copied separately, after the
 * transaction, with its pointId mapped to the copied point.
 */
object ProjectDuplicator {

    /**
     * The caller chooses newProjectId and newProjectName and gets nothing back. A thrown exception
     * leaves the database unchanged, because endTransaction rolls back any transaction that was
     * not marked successful.
     */
    fun duplicateProjectData(
        app: Context,
        db: SQLiteDatabase,
        sourceProjectId: String,
        newProjectId: String,
        newProjectName: String,
    ) {
        // Declared outside the try so the map is still visible after finally. If the try throws,
        // the exception propagates and the entrance copy below is never reached.
        var topoPointIdMap: Map<String, String> = emptyMap()
        // One transaction for every insert, so the copied tables commit together or not at all.
        db.beginTransaction()
        try {
            // 1. Project row
            val now = System.currentTimeMillis()
            // The new project's creation time is the moment of duplication, while every copied
            // child row keeps its original createdAtEpochMillis.
            db.insert("projects", null, ContentValues().apply {
                put("id", newProjectId); put("name", newProjectName); put("createdAtEpochMillis", now)
            })

            // 2. Layers (map old→new fresh UUID)
            val layerMap = copyLayers(db, sourceProjectId, newProjectId)

            // 3. Topo‑points (map old→new ID)
            topoPointIdMap = copyTopoPoints(db, sourceProjectId, newProjectId, layerMap)

            // 4. Polylines + vertices (map polyline old→new)
            val polylineMap = copyPolylines(db, sourceProjectId, newProjectId, layerMap)
            // Must follow copyPolylines, because vertices are not selected by projectId and are
            // found only through the keys of the polyline map.
            copyPolylineVertices(db, polylineMap)

            // 5. Sketch annotations (plan + profile)
            copyAnnotations(db, "plan_sketch_annotations", sourceProjectId, newProjectId)
            // One helper serves both tables because they share the same columns. It returns no map
            // because nothing later refers to annotation ids.
            copyAnnotations(db, "profile_sketch_annotations", sourceProjectId, newProjectId)

            // 6. Survey stations + shots
            val stationMap = copySurveyStations(db, sourceProjectId, newProjectId)
            // The station map must be complete before shots are copied, since both shot endpoints
            // are looked up in it.
            copySurveyShots(db, sourceProjectId, newProjectId, stationMap)

            // Without this mark, endTransaction in the finally block discards every insert made
            // above.
            db.setTransactionSuccessful()
        } finally {
            // Runs on both success and failure, so the transaction is always closed before the
            // method returns or rethrows.
            db.endTransaction()
        }

        // Entrance reference, outside the transaction.
        // If the mapping lacks the old pointId, the new project is left without an entrance.
        copyEntranceReference(app, sourceProjectId, newProjectId, topoPointIdMap)
    }

    // ── Layers ──────────────────────────────────────────────────────────────

    private fun copyLayers(
        db: SQLiteDatabase,
        sourceProjectId: String,
        newProjectId: String,
    ): Map<String, String> {
        // For example, source layers A and B produce {A→uuid1, B→uuid2}, and a later point whose
        // layerId is B is written with uuid2.
        val map = mutableMapOf<String, String>()
        // sortOrder values are copied unchanged, so the new project shows its layers in the same
        // order as the source.
        db.rawQuery(
            "SELECT id, name, sortOrder, colorArgb, visible FROM layers " +
                "WHERE projectId = ? ORDER BY sortOrder",
            arrayOf(sourceProjectId),
        ).use { c ->
            while (c.moveToNext()) {
                val oldId = c.getString(0)
                val newId = UUID.randomUUID().toString()
                map[oldId] = newId
                db.insert("layers", null, ContentValues().apply {
                    put("id", newId)
                    put("projectId", newProjectId)
                    put("name", c.getString(1))
                    put("sortOrder", c.getInt(2))
                    // ARGB colours are packed into a signed 32-bit Int, for example opaque black
                    // 0xFF000000 reads as -16777216, and they are written back bit for bit.
                    put("colorArgb", c.getInt(3))
                    put("visible", c.getInt(4))
                })
            }
        }
        return map
    }

    // ── Topo‑points ─────────────────────────────────────────────────────────

    private fun copyTopoPoints(
        db: SQLiteDatabase,
        sourceProjectId: String,
        newProjectId: String,
        layerMap: Map<String, String>,
    ): Map<String, String> {
        val map = mutableMapOf<String, String>()
        db.rawQuery(
            "SELECT id, layerId, name, lat, lon, alt, note, createdAtEpochMillis\n" +
                "FROM topo_points WHERE projectId = ?",
            arrayOf(sourceProjectId),
        ).use { c ->
            while (c.moveToNext()) {
                val oldId = c.getString(0)
                // The mapping is recorded for every point read, so the entrance lookup after the
                // transaction can translate any source point id.
                val newId = UUID.randomUUID().toString()
                map[oldId] = newId
                val oldLayerId = c.getString(1)
                db.insert("topo_points", null, ContentValues().apply {
                    put("id", newId)
                    put("projectId", newProjectId)
                    // layerId — remap if not null, keep null if original was null
                    if (oldLayerId != null) put("layerId", layerMap[oldLayerId])
                    else putNull("layerId")
                    put("name", c.getString(2))
                    put("lat", c.getDouble(3))
                    put("lon", c.getDouble(4))
                    // Nullable columns are checked with isNull first, so a NULL stays NULL instead
                    // of being written back as a number or string.
                    if (c.isNull(5)) putNull("alt") else put("alt", c.getDouble(5))
                    if (c.isNull(6)) putNull("note") else put("note", c.getString(6))
                    put("createdAtEpochMillis", c.getLong(7))
                })
            }
        }
        return map
    }

    // ── Polylines ───────────────────────────────────────────────────────────

    private fun copyPolylines(
        db: SQLiteDatabase,
        sourceProjectId: String,
        newProjectId: String,
        layerMap: Map<String, String>,
    ): Map<String, String> {
        val map = mutableMapOf<String, String>()
        db.rawQuery(
            "SELECT id, layerId, name, closed, stroke_width_px, fill_color_argb, stroke_dashed, createdAtEpochMillis\n" +
                "FROM polylines WHERE projectId = ?",
            arrayOf(sourceProjectId),
        ).use { c ->
            while (c.moveToNext()) {
                val oldId = c.getString(0)
                val newId = UUID.randomUUID().toString()
                map[oldId] = newId
                val oldLayerId = c.getString(1)
                db.insert("polylines", null, ContentValues().apply {
                    put("id", newId)
                    put("projectId", newProjectId)
                    // Polylines follow the same layer remapping as topo points, and a null layerId
                    // stays null.
                    if (oldLayerId != null) put("layerId", layerMap[oldLayerId])
                    else putNull("layerId")
                    put("name", c.getString(2))
                    put("closed", c.getInt(3))
                    put("stroke_width_px", c.getDouble(4))
                    // fill_color_argb is nullable, so the same isNull guard applies here.
                    if (c.isNull(5)) putNull("fill_color_argb") else put("fill_color_argb", c.getInt(5))
                    put("stroke_dashed", c.getInt(6))
                    put("createdAtEpochMillis", c.getLong(7))
                })
            }
        }
        return map
    }

    private fun copyPolylineVertices(
        db: SQLiteDatabase,
        polylineMap: Map<String, String>,
    ) {
        // Runs one query per copied polyline. A polyline with no vertices simply adds no rows.
        for ((oldPolyId, newPolyId) in polylineMap) {
            db.rawQuery(
                "SELECT seq, lat, lon FROM polyline_vertices WHERE polylineId = ? ORDER BY seq",
                arrayOf(oldPolyId),
            ).use { c ->
                while (c.moveToNext()) {
                    db.insert("polyline_vertices", null, ContentValues().apply {
                        put("polylineId", newPolyId)
                        // seq is copied verbatim, so each new polyline keeps its vertex order and
                        // numbering.
                        put("seq", c.getInt(0))
                        put("lat", c.getDouble(1))
                        put("lon", c.getDouble(2))
                    })
                }
            }
        }
    }

    // ── Sketch annotations ──────────────────────────────────────────────────

    private fun copyAnnotations(
        db: SQLiteDatabase,
        table: String,
        sourceProjectId: String,
        newProjectId: String,
    ) {
        // The table name is interpolated into the SQL because ? placeholders bind only values, not
        // identifiers. It is called only with the two literal names above.
        db.rawQuery(
            """
            SELECT kind, e1, n1, e2, n2, label, createdAtEpochMillis
            FROM $table WHERE projectId = ?
            """.trimIndent(),
            arrayOf(sourceProjectId),
        ).use { c ->
            while (c.moveToNext()) {
                db.insert(table, null, ContentValues().apply {
                    // The old id is never selected, because no other table is remapped through
                    // annotation ids.
                    put("id", UUID.randomUUID().toString())
                    put("projectId", newProjectId)
                    put("kind", c.getString(0))
                    put("e1", c.getDouble(1))
                    put("n1", c.getDouble(2))
                    if (c.isNull(3)) putNull("e2") else put("e2", c.getDouble(3))
                    if (c.isNull(4)) putNull("n2") else put("n2", c.getDouble(4))
                    put("label", c.getString(5))
                    put("createdAtEpochMillis", c.getLong(6))
                })
            }
        }
    }

    // ── Survey stations ─────────────────────────────────────────────────────

    private fun copySurveyStations(
        db: SQLiteDatabase,
        sourceProjectId: String,
        newProjectId: String,
    ): Map<String, String> {
        val map = mutableMapOf<String, String>()
        // Rows are read and inserted in creation order. The original timestamps are kept, so
        // ordering by createdAtEpochMillis gives the same sequence in the new project.
        db.rawQuery(
            "SELECT id, code, e_m, n_m, z_m, isReference, positionLocked, note, createdAtEpochMillis\n" +
                "FROM survey_stations WHERE projectId = ? ORDER BY createdAtEpochMillis",
            arrayOf(sourceProjectId),
        ).use { c ->
            while (c.moveToNext()) {
                val oldId = c.getString(0)
                val newId = UUID.randomUUID().toString()
                map[oldId] = newId
                db.insert("survey_stations", null, ContentValues().apply {
                    put("id", newId)
                    put("projectId", newProjectId)
                    put("code", c.getString(1))
                    put("e_m", c.getDouble(2))
                    put("n_m", c.getDouble(3))
                    put("z_m", c.getDouble(4))
                    // isReference and positionLocked are read and written as integers, since
                    // SQLite has no separate boolean type.
                    put("isReference", c.getInt(5))
                    put("positionLocked", c.getInt(6))
                    if (c.isNull(7)) putNull("note") else put("note", c.getString(7))
                    put("createdAtEpochMillis", c.getLong(8))
                })
            }
        }
        return map
    }

    // ── Survey shots ────────────────────────────────────────────────────────

    private fun copySurveyShots(
        db: SQLiteDatabase,
        sourceProjectId: String,
        newProjectId: String,
        stationMap: Map<String, String>,
    ) {
        db.rawQuery(
            "SELECT fromStationId, toStationId, length_m, azimuth_deg, clino_deg,\n" +
                "       lg_m, ld_m, ht_m, bs_m, radial_virtual_arr, note, createdAtEpochMillis\n" +
                "FROM survey_shots WHERE projectId = ? ORDER BY createdAtEpochMillis",
            arrayOf(sourceProjectId),
        ).use { c ->
            while (c.moveToNext()) {
                val oldFrom = c.getString(0)
                // fromStationId — shots without a mapped station are skipped
                val newFrom = stationMap[oldFrom] ?: continue
                val oldTo = c.getString(1)
                // Null when the source shot had no toStationId or its id is not among this
                // project's copied stations. For example, a shot from S1 to S9 where only S1 was
                // copied is written with a null toStationId.
                val newTo = oldTo?.let { stationMap[it] }
                db.insert("survey_shots", null, ContentValues().apply {
                    put("id", UUID.randomUUID().toString())
                    put("projectId", newProjectId)
                    put("fromStationId", newFrom)
                    if (newTo != null) put("toStationId", newTo) else putNull("toStationId")
                    put("length_m", c.getDouble(2))
                    put("azimuth_deg", c.getDouble(3))
                    put("clino_deg", c.getDouble(4))
                    if (c.isNull(5)) putNull("lg_m") else put("lg_m", c.getDouble(5))
                    if (c.isNull(6)) putNull("ld_m") else put("ld_m", c.getDouble(6))
                    if (c.isNull(7)) putNull("ht_m") else put("ht_m", c.getDouble(7))
                    if (c.isNull(8)) putNull("bs_m") else put("bs_m", c.getDouble(8))
                    // radial_virtual_arr is copied as an opaque string without being parsed.
                    if (c.isNull(9)) putNull("radial_virtual_arr") else put("radial_virtual_arr", c.getString(9))
                    if (c.isNull(10)) putNull("note") else put("note", c.getString(10))
                    put("createdAtEpochMillis", c.getLong(11))
                })
            }
        }
    }

    // ── Entrance reference ──────────────────────────────────────────────────

    private fun copyEntranceReference(
        app: Context,
        sourceProjectId: String,
        newProjectId: String,
        pointMap: Map<String, String>,
    ) {
        // The repository is reached through the app Context and does not use the SQLiteDatabase
        // passed in, so its write is outside the transaction.
        val repo = EntranceReferenceRepository.getOrCreate(app)
        // runBlocking blocks the calling thread until the suspending lookup finishes.
        val oldPointId = runBlocking { repo.getEntrancePointId(sourceProjectId) }
        if (oldPointId != null && pointMap.containsKey(oldPointId)) {
            // The non-null assertion holds because containsKey was checked just above and the map
            // never stores null values.
            val newPointId = pointMap[oldPointId]!!
            // This call is not wrapped in runBlocking, so the write is made directly on the
            // calling thread.
            repo.setEntrancePointId(newProjectId, newPointId)
        }
    }
}
