/*
 * Lays out a survey as an extended profile. A breadth-first walk starts at the reference station,
 * or at the earliest created station if none is flagged. Each station gets a distance s, the sum
 * of horizontal leg lengths along the walk, and keeps its altitude as z. The resulting station map
 * feeds the leg, radial and wall-dimension builders, and their outputs feed the skeleton bounds.
 * The traversal's parent links give each radial shot a reference bearing, while separate helpers
 * place plan left/right markers and find the profile annotation nearest a screen tap.
 */
package com.example.dalnetec.ui.plansketch

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import com.example.dalnetec.data.PlanSketchAnnotationKind
import com.example.dalnetec.data.ProfileSketchAnnotation
import com.example.dalnetec.data.SurveyShot
import com.example.dalnetec.data.SurveyStation
import com.example.dalnetec.data.TopoPolyline
import java.util.ArrayDeque
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Pick radius in screen pixels; a tap farther than this from every annotation selects nothing.
 */
private const val ProfileAnnotationPickPx = 38f

/**
 * Horizontal projection of a shot: length times the cosine of its inclination, so 10 m at 30°
 * gives about 8.66 m. This is the s-step between connected stations.
 */
internal fun surveyShotHorizontalM(sh: SurveyShot): Double =
    sh.lengthM * cos(Math.toRadians(sh.clinoDeg))

/**
 * Bounds over profile points, sketch strokes and annotations together; sketch vertices carry s in
 * longitude and z in latitude.
 */
internal fun profileSketchContentBounds(
    profile: List<ProfilePoint>,
    sketches: List<TopoPolyline>,
    annotations: List<ProfileSketchAnnotation> = emptyList(),
): PlanBounds? {
    var minS = Double.MAX_VALUE
    var maxS = -Double.MAX_VALUE
    var minZ = Double.MAX_VALUE
    var maxZ = -Double.MAX_VALUE
    fun addS(s: Double) {
        minS = minOf(minS, s)
        maxS = maxOf(maxS, s)
    }
    fun addZ(z: Double) {
        minZ = minOf(minZ, z)
        maxZ = maxOf(maxZ, z)
    }
    for (p in profile) {
        addS(p.sM)
        addZ(p.zM)
    }
    for (poly in sketches) {
        for (v in poly.vertices) {
            addS(v.longitude)
            addZ(v.latitude)
        }
    }
    for (a in annotations) {
        addS(a.sM)
        addZ(a.zM)
        a.s2M?.let { addS(it) }
        a.z2M?.let { addZ(it) }
    }
    // minS keeps its start value only when no coordinate was added at all, so all-empty inputs
    // give null.
    if (minS == Double.MAX_VALUE) return null
    return PlanBounds(minS, maxS, minZ, maxZ)
}

internal fun surveyProfileTraversal(
    stations: List<SurveyStation>,
    shots: List<SurveyShot>,
): SurveyProfileTraversal {
    if (stations.isEmpty()) {
        return SurveyProfileTraversal(
            order = emptyList(),
            stationMap = emptyMap(),
            parentByStationId = emptyMap(),
        )
    }
    val byId = stations.associateBy { it.id }
    val start = stations.firstOrNull { it.isReference }
        ?: stations.minByOrNull { it.createdAtEpochMillis }
        ?: return SurveyProfileTraversal(emptyList(), emptyMap(), emptyMap())

    // Undirected adjacency: each shot with a target adds an edge both ways carrying its horizontal
    // length, so a leg can be followed from either end. Shots without a target add no edges, and
    // duplicate shots add parallel edges.
    val adj = mutableMapOf<String, MutableList<Pair<String, Double>>>()
    for (sh in shots) {
        val to = sh.toStationId ?: continue
        val hd = surveyShotHorizontalM(sh)
        adj.getOrPut(sh.fromStationId) { mutableListOf() }.add(to to hd)
        adj.getOrPut(to) { mutableListOf() }.add(sh.fromStationId to hd)
    }

    val order = mutableListOf<SurveyStation>()
    val stationMap = mutableMapOf<String, ProfilePoint>()
    val parentByStationId = mutableMapOf<String, String?>()
    val visited = mutableSetOf<String>()
    val queue = ArrayDeque<Pair<String, Double>>()
    queue.add(start.id to 0.0)
    // A station may be queued several times; the visited check keeps only its first dequeued
    // entry, which is the first one queued since the queue is FIFO. So s follows breadth-first
    // order, not the shortest distance. Example: legs A–B 10 m and B–C 5 m give s = 0, 10, 15.
    while (queue.isNotEmpty()) {
        val (id, s) = queue.removeFirst()
        if (!visited.add(id)) continue
        // Ids named by shots but absent from the station list are marked visited yet produce no
        // point.
        val st = byId[id] ?: continue
        order.add(st)
        stationMap[id] = ProfilePoint(sM = s, zM = st.altitudeM, stationCode = st.code)
        for ((nid, len) in adj[id].orEmpty()) {
            if (nid in visited) continue
            // The first neighbour to queue a station is the one whose entry is dequeued first and
            // fixes its distance, so it stays the parent.
            parentByStationId.putIfAbsent(nid, id)
            queue.add(nid to (s + len))
        }
    }
    // The start gets an explicit null entry so every reached station has a key in the parent map.
    parentByStationId[start.id] = null

    // Stations not reachable from the start are placed at the far end of the profile.
    val maxS = stationMap.values.maxOfOrNull { it.sM } ?: 0.0
    // Unreached stations are appended in creation order. They all share one s value, so they stack
    // vertically by altitude and have no parent.
    for (st in stations.sortedBy { it.createdAtEpochMillis }) {
        if (st.id in visited) continue
        parentByStationId[st.id] = null
        order.add(st)
        stationMap[st.id] = ProfilePoint(sM = maxS, zM = st.altitudeM, stationCode = st.code)
        visited.add(st.id)
    }
    return SurveyProfileTraversal(order, stationMap, parentByStationId)
}

/**
 * Runs a whole traversal and keeps only the order.
 */
internal fun surveyProfileStationOrder(
    stations: List<SurveyStation>,
    shots: List<SurveyShot>,
): List<SurveyStation> = surveyProfileTraversal(stations, shots).order

/**
 * Runs a whole traversal and keeps only the station points.
 */
internal fun surveyProfileStationMap(
    stations: List<SurveyStation>,
    shots: List<SurveyShot>,
): Map<String, ProfilePoint> = surveyProfileTraversal(stations, shots).stationMap

/**
 * mutableMapOf keeps insertion order, so points come out in traversal order, not sorted by s.
 */
internal fun surveyProfilePolyline(stations: List<SurveyStation>, shots: List<SurveyShot>): List<ProfilePoint> =
    surveyProfileStationMap(stations, shots).values.toList()

/**
 * One segment per leg whose ends both have a profile point; shots without a target or with an
 * unmapped end are dropped.
 */
internal fun surveyProfileLegSegments(
    shots: List<SurveyShot>,
    stationMap: Map<String, ProfilePoint>,
): List<ProfileSzSegment> = shots.mapNotNull { sh ->
    val to = sh.toStationId ?: return@mapNotNull null
    val a = stationMap[sh.fromStationId] ?: return@mapNotNull null
    val b = stationMap[to] ?: return@mapNotNull null
    ProfileSzSegment(s0 = a.sM, z0 = a.zM, s1 = b.sM, z1 = b.zM)
}

/**
 * Shots without a target are drawn from their station, rotated into the profile plane. The
 * horizontal part is scaled by the cosine of the angle between the shot azimuth and the station's
 * reference bearing. Example: 4 m, inclination 0, azimuth 60° against bearing 0° gives s + 2 m and
 * z unchanged. Shots pointing back against the bearing extend toward smaller s.
 */
internal fun surveyProfileRadialSegments(
    stations: List<SurveyStation>,
    shots: List<SurveyShot>,
    stationMap: Map<String, ProfilePoint>,
): List<ProfileSzSegment> {
    // This traversal supplies only parent links; stationMap should come from the same stations and
    // shots so the bearings match the positions.
    val traversal = surveyProfileTraversal(stations, shots)
    val byId = stations.associateBy { it.id }
    return shots.mapNotNull { sh ->
        if (sh.toStationId != null) return@mapNotNull null
        val fromPt = stationMap[sh.fromStationId] ?: return@mapNotNull null
        val fromSt = byId[sh.fromStationId] ?: return@mapNotNull null
        val refBearing = profileBearingDegAt(fromSt, traversal.parentByStationId, byId)
        val az = Math.toRadians(sh.azimuthDeg - refBearing)
        val clin = Math.toRadians(sh.clinoDeg)
        val horiz = sh.lengthM * cos(clin) * cos(az)
        val vert = sh.lengthM * sin(clin)
        ProfileSzSegment(
            s0 = fromPt.sM,
            z0 = fromPt.zM,
            s1 = fromPt.sM + horiz,
            z1 = fromPt.zM + vert,
        )
    }
}

/**
 * One marker per leg that carries htM or bsM, placed at the midpoint of the leg's profile segment.
 */
internal fun surveyProfileWallDimensions(
    shots: List<SurveyShot>,
    stationMap: Map<String, ProfilePoint>,
): List<ProfileWallDimensions> = shots.mapNotNull { sh ->
    val to = sh.toStationId ?: return@mapNotNull null
    if (sh.htM == null && sh.bsM == null) return@mapNotNull null
    val a = stationMap[sh.fromStationId] ?: return@mapNotNull null
    val b = stationMap[to] ?: return@mapNotNull null
    ProfileWallDimensions(
        sMid = (a.sM + b.sM) / 2.0,
        zMid = (a.zM + b.zM) / 2.0,
        htM = sh.htM,
        bsM = sh.bsM,
    )
}

/**
 * Plan-view markers: the leg midpoint in easting/northing plus a unit vector perpendicular to the
 * shot azimuth. For azimuth 0 the course is (0, 1) and the vector is (-1, 0), pointing west, which
 * is left when facing along the shot.
 */
internal fun surveyPlanLeftRightDimensions(
    stations: List<SurveyStation>,
    shots: List<SurveyShot>,
): List<PlanLegLeftRight> {
    val byId = stations.associateBy { it.id }
    return shots.mapNotNull { sh ->
        val to = sh.toStationId ?: return@mapNotNull null
        if (sh.lgM == null && sh.ldM == null) return@mapNotNull null
        val a = byId[sh.fromStationId] ?: return@mapNotNull null
        val b = byId[to] ?: return@mapNotNull null
        val az = Math.toRadians(sh.azimuthDeg)
        val courseE = sin(az)
        val courseN = cos(az)
        val perpE = -courseN
        val perpN = courseE
        PlanLegLeftRight(
            midE = (a.eastingM + b.eastingM) / 2.0,
            midN = (a.northingM + b.northingM) / 2.0,
            lgM = sh.lgM,
            ldM = sh.ldM,
            leftUnitE = perpE,
            leftUnitN = perpN,
        )
    }
}

/**
 * Bounds of everything drawn for the skeleton. Wall dimensions stretch z by htM above and bsM
 * below their midpoint, and all-empty inputs give null.
 */
internal fun profileSkeletonBounds(
    stationMap: Map<String, ProfilePoint>,
    legs: List<ProfileSzSegment>,
    radials: List<ProfileSzSegment>,
    dimensions: List<ProfileWallDimensions>,
): PlanBounds? {
    var minS = Double.MAX_VALUE
    var maxS = -Double.MAX_VALUE
    var minZ = Double.MAX_VALUE
    var maxZ = -Double.MAX_VALUE
    fun add(s: Double, z: Double) {
        minS = minOf(minS, s)
        maxS = maxOf(maxS, s)
        minZ = minOf(minZ, z)
        maxZ = maxOf(maxZ, z)
    }
    for (p in stationMap.values) add(p.sM, p.zM)
    for (seg in legs + radials) {
        add(seg.s0, seg.z0)
        add(seg.s1, seg.z1)
    }
    for (dim in dimensions) {
        add(dim.sMid, dim.zMid)
        dim.htM?.let { add(dim.sMid, dim.zMid + it) }
        dim.bsM?.let { add(dim.sMid, dim.zMid - it) }
    }
    if (minS == Double.MAX_VALUE) return null
    return PlanBounds(minS, maxS, minZ, maxZ)
}

/**
 * Reference bearing is the plan direction from the station's parent. With no parent, it is the
 * direction to the first station, in byId order, whose parent it is. Otherwise it is 0.
 */
private fun profileBearingDegAt(
    station: SurveyStation,
    parentByStationId: Map<String, String?>,
    byId: Map<String, SurveyStation>,
): Double {
    val parentId = parentByStationId[station.id]
    val parent = parentId?.let { byId[it] }
    if (parent != null) {
        return planBearingDeg(parent.eastingM, parent.northingM, station.eastingM, station.northingM)
    }
    val firstChild = byId.values.firstOrNull { parentByStationId[it.id] == station.id }
    if (firstChild != null) {
        return planBearingDeg(station.eastingM, station.northingM, firstChild.eastingM, firstChild.northingM)
    }
    return 0.0
}

/**
 * Bearing clockwise from north: atan2(dE, dN) puts north at 0 and east at 90, and negatives are
 * shifted into [0, 360). Example: dE = -1, dN = 0 gives -90, returned as 270. Points closer than
 * 1e-6 return 0.
 */
private fun planBearingDeg(e1: Double, n1: Double, e2: Double, n2: Double): Double {
    val dE = e2 - e1
    val dN = n2 - n1
    if (hypot(dE, dN) < 1e-6) return 0.0
    var b = Math.toDegrees(atan2(dE, dN))
    if (b < 0) b += 360.0
    return b
}

/**
 * Projects P onto AB and clamps t to [0, 1] so the nearest point stays on the segment; a
 * near-zero-length segment is treated as point A.
 */
private fun distPointToSegmentPx(px: Float, py: Float, ax: Float, ay: Float, bx: Float, by: Float): Float {
    val dx = bx - ax
    val dy = by - ay
    val len2 = dx * dx + dy * dy
    if (len2 < 1e-4f) return hypot((px - ax).toDouble(), (py - ay).toDouble()).toFloat()
    val t = (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0f, 1f)
    return hypot((px - (ax + t * dx)).toDouble(), (py - (ay + t * dy)).toDouble()).toFloat()
}

/**
 * Converts each annotation to screen pixels and keeps the one nearest the tap. A strict comparison
 * means ties keep the earlier annotation.
 */
internal fun pickProfileAnnotationAtScreen(
    annotations: List<ProfileSketchAnnotation>,
    tap: Offset,
    size: Size,
    centerS: Float,
    centerZ: Float,
    scalePxPerM: Float,
    panPx: Offset,
): ProfileSketchAnnotation? {
    var best: ProfileSketchAnnotation? = null
    var bestD = ProfileAnnotationPickPx + 1f
    for (a in annotations) {
        val px = worldToScreenX(a.sM.toFloat(), size, centerS, scalePxPerM, panPx)
        val py = worldToScreenY(a.zM.toFloat(), size, centerZ, scalePxPerM, panPx)
        val d = when (a.kind) {
            // Text is hit near its anchor or near a point 6 px right of and 6 px above it on
            // screen, whichever is closer.
            PlanSketchAnnotationKind.TEXT -> minOf(
                hypot((tap.x - px).toDouble(), (tap.y - py).toDouble()).toFloat(),
                hypot((tap.x - (px + 6f)).toDouble(), (tap.y - (py - 6f)).toDouble()).toFloat(),
            )
            PlanSketchAnnotationKind.DIMENSION -> {
                // A dimension missing its second end is skipped entirely rather than treated as a
                // point.
                val x2 = a.s2M ?: continue
                val z2 = a.z2M ?: continue
                val sx = worldToScreenX(x2.toFloat(), size, centerS, scalePxPerM, panPx)
                val sy = worldToScreenY(z2.toFloat(), size, centerZ, scalePxPerM, panPx)
                minOf(
                    distPointToSegmentPx(tap.x, tap.y, px, py, sx, sy),
                    minOf(
                        hypot((tap.x - px).toDouble(), (tap.y - py).toDouble()).toFloat(),
                        hypot((tap.x - sx).toDouble(), (tap.y - sy).toDouble()).toFloat(),
                    ),
                )
            }
        }
        if (d < bestD) {
            bestD = d
            best = a
        }
    }
    // bestD starts just above the radius, so a candidate between the radius and that start can be
    // recorded; this check rejects it.
    return if (bestD <= ProfileAnnotationPickPx) best else null
}
