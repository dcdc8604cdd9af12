package com.example.dalnetec.ui.map

import com.example.dalnetec.data.SurveyShot
import com.example.dalnetec.data.SurveyStation
import com.example.dalnetec.data.TopoPolyline
import com.example.dalnetec.data.survey.SurveyGeometry
import com.example.dalnetec.ui.plansketch.surveyPlanLeftRightDimensions

import java.util.ArrayDeque

import org.osmdroid.util.GeoPoint

/** Station markers; the subtitle depends on whether the station is a reference station. */
internal fun surveyPlanStationMarkers(
    stations: List<SurveyStation>,
    subtitleReference: String,
    subtitlePost: String,
): List<SurveyPlanStationMarker> = stations.map { st ->
    SurveyPlanStationMarker(
        point = GeoPoint(st.northingM, st.eastingM),
        code = st.code,
        isReference = st.isReference,
        subtitle = if (st.isReference) subtitleReference else subtitlePost,
    )
}

/** Lines from a station to a splay end point. */
internal fun surveyRadialSegmentsPlan(
    stations: List<SurveyStation>,
    shots: List<SurveyShot>,
): List<Pair<GeoPoint, GeoPoint>> {
    val byId = stations.associateBy { it.id }
    val out = mutableListOf<Pair<GeoPoint, GeoPoint>>()
    for (s in shots) {
        // Only splays are drawn here; shots ending at a station are legs.
        if (s.toStationId != null) continue
        val from = byId[s.fromStationId] ?: continue
        // Altitude is dropped, and the plan uses only the horizontal easting and northing deltas.
        val (de, dn, _) = SurveyGeometry.deltaEastingNorthingAltitude(s.lengthM, s.azimuthDeg, s.clinoDeg)
        // GeoPoint takes latitude first, so northing metres go in the latitude slot and easting
        // metres in longitude.
        out += GeoPoint(from.northingM, from.eastingM) to
            GeoPoint(from.northingM + dn, from.eastingM + de)
    }
    return out
}

/** Leg segments between stations joined by a shot (E = east → lon, N = north → lat). */
internal fun surveyLegWireSegmentsPlan(
    stations: List<SurveyStation>,
    shots: List<SurveyShot>,
): List<Pair<GeoPoint, GeoPoint>> {
    val byId = stations.associateBy { it.id }
    val out = mutableListOf<Pair<GeoPoint, GeoPoint>>()
    for (s in shots) {
        val toId = s.toStationId ?: continue
        val stFrom = byId[s.fromStationId] ?: continue
        val stTo = byId[toId] ?: continue
        out += GeoPoint(stFrom.northingM, stFrom.eastingM) to
            GeoPoint(stTo.northingM, stTo.eastingM)
    }
    return out
}

/** Segment of the latest leg (the shot with a target station and the largest createdAtEpochMillis). */
internal fun surveyLatestLegSegmentPlan(
    stations: List<SurveyStation>,
    shots: List<SurveyShot>,
): Pair<GeoPoint, GeoPoint>? {
    val mainLegs = shots.filter { it.toStationId != null }
    // Ties on createdAtEpochMillis resolve to the first such shot in list order. With no legs the
    // result is null.
    val s = mainLegs.maxByOrNull { it.createdAtEpochMillis } ?: return null
    val byId = stations.associateBy { it.id }
    val stFrom = byId[s.fromStationId] ?: return null
    val toId = s.toStationId ?: return null
    val stTo = byId[toId] ?: return null
    return GeoPoint(stFrom.northingM, stFrom.eastingM) to GeoPoint(stTo.northingM, stTo.eastingM)
}

/**
 * All legs of the chain growing out of station [rootStationId] (a shot runs from A to B).
 * This is the tree "below" the station, not the path through [rootStationId] from the reference side.
 */
internal fun surveyDescendantLegSegmentsPlan(
    stations: List<SurveyStation>,
    shots: List<SurveyShot>,
    rootStationId: String,
): List<Pair<GeoPoint, GeoPoint>> {
    val byId = stations.associateBy { it.id }
    // Splays are excluded, so the walk follows only station-to-station legs.
    val mainShots = shots.filter { it.toStationId != null }
    val outgoingByFrom = mainShots.groupBy { it.fromStationId }
    val visitedLegIds = mutableSetOf<String>()
    val segs = mutableListOf<Pair<GeoPoint, GeoPoint>>()
    val queue = ArrayDeque<SurveyShot>()
    outgoingByFrom[rootStationId]?.forEach { queue.add(it) }
    while (queue.isNotEmpty()) {
        val shot = queue.pollFirst() ?: break
        // Each leg is expanded once, so a loop closure in the network cannot make the walk repeat
        // forever.
        if (!visitedLegIds.add(shot.id)) continue
        val toId = shot.toStationId ?: continue
        val stFrom = byId[shot.fromStationId] ?: continue
        val stTo = byId[toId] ?: continue
        segs += GeoPoint(stFrom.northingM, stFrom.eastingM) to
            GeoPoint(stTo.northingM, stTo.eastingM)
        // The walk continues from the leg's target, so the whole subtree beyond the root is
        // collected breadth-first.
        outgoingByFrom[toId]?.forEach { queue.add(it) }
    }
    return segs
}

/** Left/right segments from the leg midpoint: lgM to the left and ldM to the right. */
internal fun surveyPlanLeftRightSegments(
    stations: List<SurveyStation>,
    shots: List<SurveyShot>,
): List<Pair<GeoPoint, GeoPoint>> = buildList {
    for (lr in surveyPlanLeftRightDimensions(stations, shots)) {
        val mid = GeoPoint(lr.midN, lr.midE)
        // Left is the midpoint plus leftUnit times lgM, and right is the midpoint minus leftUnit
        // times ldM. For example, mid (10,20), unit (0,1), lgM 2 and ldM 3 give (10,22) and
        // (10,17). A null dimension draws nothing on that side.
        lr.lgM?.let { lm ->
            val outer = GeoPoint(
                lr.midN + lr.leftUnitN * lm,
                lr.midE + lr.leftUnitE * lm,
            )
            add(mid to outer)
        }
        lr.ldM?.let { lm ->
            val outer = GeoPoint(
                lr.midN - lr.leftUnitN * lm,
                lr.midE - lr.leftUnitE * lm,
            )
            add(mid to outer)
        }
    }
}

/** Points to fit the view to: stations, segment ends and wall vertices. */
internal fun surveyPlanDisplayFitPoints(
    stations: List<SurveyStation>,
    legSegments: List<Pair<GeoPoint, GeoPoint>>,
    radialSegments: List<Pair<GeoPoint, GeoPoint>>,
    wallPolylines: List<TopoPolyline>,
): List<GeoPoint> = buildList {
    // Station points recur as leg ends, and duplicates are not removed.
    stations.forEach { add(GeoPoint(it.northingM, it.eastingM)) }
    legSegments.forEach { (a, b) -> add(a); add(b) }
    radialSegments.forEach { (a, b) -> add(a); add(b) }
    wallPolylines.forEach { poly ->
        poly.vertices.forEach { add(GeoPoint(it.latitude, it.longitude)) }
    }
}
