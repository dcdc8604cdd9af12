/*
 * Draws survey plan data on an osmdroid MapView that has tiles turned off. Plan metres (North,
 * East) are shown as pseudo latitude/longitude through one fixed metres-per-degree scale, and taps
 * are turned back into metres. The view is built once in the AndroidView factory. Each update run
 * strips the overlay kinds this code adds, rebuilds them from the current parameters, and
 * reattaches a tap receiver that reads the latest callbacks from a remembered holder. The first
 * update stores the view in state, so a DisposableEffect can forward lifecycle resume and pause to
 * it.
 */
package com.example.dalnetec.ui.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.dalnetec.data.TopoLayer
import com.example.dalnetec.data.TopoPoint
import com.example.dalnetec.data.TopoPolyline
import com.example.dalnetec.data.TopoVertex
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.ScaleBarOverlay

/**
 * Log tag used by the catch blocks in onRelease and update.
 */
private const val OSM_MAP_LOG = "OsmMapContent"

/**
 * Conversion **plan → map input**: linear scaling of metres (North/East) into "pseudo-degrees"
 * that [MapView] reads as latitude/longitude.
 *
 * **Limit:** ~111.32 km/° in latitude; East uses the same factor as North
 * (no cos(φ) correction, no geodetic accuracy).
 *
 * Non-finite values give (0, 0); results are clamped to the valid lat/lon ranges.
 */
private const val METERS_PER_DISPLAY_DEGREE = 111_320.0

/**
 * Worked example: north 111320 m, east -55660 m gives (1.0, -0.5). Latitude is clamped to
 * ±85.05112878, so a north value beyond about 9,467,900 m lands on the clamp line. East is clamped
 * at ±180°, which is 20,037,600 m. Past these limits, distinct points share one display position.
 */
private fun metersToDisplayGeo(northM: Double, eastM: Double): GeoPoint {
    // NaN or infinite input maps to the plan origin, so a bad vertex never reaches GeoPoint with
    // an invalid coordinate.
    if (!northM.isFinite() || !eastM.isFinite()) return GeoPoint(0.0, 0.0)
    val la = (northM / METERS_PER_DISPLAY_DEGREE).coerceIn(-85.05112878, 85.05112878)
    val lo = (eastM / METERS_PER_DISPLAY_DEGREE).coerceIn(-180.0, 180.0)
    return GeoPoint(la, lo)
}

/**
 * Inverse of [metersToDisplayGeo]: display (lat, lon) → plan **metres** (North, East) in the
 * project file's frame.
 */
private fun displayGeoToMeters(lat: Double, lon: Double): Pair<Double, Double> {
    // This only multiplies back, so clamped values do not round-trip. A point stored at
    // 85.05112878° returns about 9,467,900 m whatever its original north was. Example: (1.0, -0.5)
    // gives (111320, -55660).
    if (!lat.isFinite() || !lon.isFinite()) return 0.0 to 0.0
    return (lat * METERS_PER_DISPLAY_DEGREE) to (lon * METERS_PER_DISPLAY_DEGREE)
}

/** Converts a [GeoPoint] holding plan metres (North, East) to a display position. */
private fun planGeoPointToDisplay(gp: GeoPoint): GeoPoint = metersToDisplayGeo(gp.latitude, gp.longitude)

/**
 * A polyline with no layerId, or with an id that matches no layer, gets the orange 0xFFFF5722. If
 * several layers share the id, the first one in the list wins.
 */
private fun colorForPolyline(poly: TopoPolyline, layers: List<TopoLayer>): Int {
    val lid = poly.layerId ?: return 0xFFFF5722.toInt()
    return layers.firstOrNull { it.id == lid }?.colorArgb ?: 0xFFFF5722.toInt()
}

private fun stationDotDrawable(ctx: Context, colorRgb: Int, sizeDp: Float): BitmapDrawable {
    // Size in px is sizeDp × density, truncated, then clamped to 8..28. For example, 7.5 dp at
    // density 3 gives 22 px, while 10 dp at density 3 gives 30 and is clamped to 28.
    val px = (sizeDp * ctx.resources.displayMetrics.density).toInt().coerceIn(8, 28)
    val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorRgb
        style = Paint.Style.FILL
    }
    val r = px / 2f
    // The radius is one pixel less than half the bitmap, so the anti-aliased edge stays inside the
    // bitmap instead of being cut flat.
    c.drawCircle(r, r, r - 1f, p)
    return BitmapDrawable(ctx.resources, bmp)
}

/**
 * Renders the station code as white bold text in a transparent bitmap sized to the text bounds
 * plus padding on each side. At density 2, the text size is 24 px and the padding is 8 px.
 */
private fun stationCodeLabelDrawable(ctx: Context, code: String): BitmapDrawable {
    val d = ctx.resources.displayMetrics.density
    val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(245, 255, 255, 255)
        textSize = 12f * d
        typeface = android.graphics.Typeface.DEFAULT_BOLD
    }
    val bounds = android.graphics.Rect()
    tp.getTextBounds(code, 0, code.length, bounds)
    val pad = (4f * d).toInt().coerceAtLeast(2)
    // Width and height are kept at least 1 because Bitmap.createBitmap rejects a zero size, which
    // an empty code would otherwise produce.
    val w = (bounds.width() + pad * 2).coerceAtLeast(1)
    val h = (bounds.height() + pad * 2).coerceAtLeast(1)
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    // Text starts pad px from the left, with its baseline pad px above the bottom edge.
    canvas.drawText(code, pad.toFloat(), (h - pad).toFloat(), tp)
    return BitmapDrawable(ctx.resources, bmp)
}

/**
 * [osmdroid] map on a **blank background** (tiles disabled): overlays = [Polyline], [Polygon],
 * [Marker] and [MapEventsOverlay], rebuilt on each run of the `update` block.
 *
 * Survey data: the latitude / longitude fields of [TopoVertex] and [TopoPoint] hold plan metres
 * (North, East), converted by [metersToDisplayGeo]. Long press / tap deliver [GeoPoint]s that are
 * turned back into plan metres by [displayGeoToMeters].
 *
 * ## Input API (overlay updates)
 * This composable takes **no** layer object; updates come **through Compose recomposition**:
 * whenever the parameters change, the [AndroidView] `update` block runs again and clears/rebuilds the
 * [Marker] / [Polyline] / [Polygon] on the [MapView] ([AndroidView] keeps the view across recompositions).
 * No public method such as `refresh()` is exposed.
 *
 * @param autoFitPoints when not empty, all these positions are framed after layout.
 * @param onAutoFitApplied called after the framing.
 * @param onMapSingleTap called with (North, East) in project plan metres, converted from the tap.
 */
@Composable
fun OsmMapContent(
    layers: List<TopoLayer>,
    points: List<TopoPoint>,
    polylines: List<TopoPolyline>,
    surveyLegWireSegments: List<Pair<GeoPoint, GeoPoint>> = emptyList(),
    surveyLegHighlightSegments: List<Pair<GeoPoint, GeoPoint>> = emptyList(),
    surveyRadialSegments: List<Pair<GeoPoint, GeoPoint>> = emptyList(),
    surveyLeftRightSegments: List<Pair<GeoPoint, GeoPoint>> = emptyList(),
    surveyStationMarkers: List<SurveyPlanStationMarker> = emptyList(),
    surveyStationNumberLabels: List<SurveyPlanStationMarker> = emptyList(),
    autoFitPoints: List<GeoPoint> = emptyList(),
    onAutoFitApplied: () -> Unit = {},
    onMapLongPress: (northM: Double, eastM: Double) -> Unit,
    onMapSingleTap: (northM: Double, eastM: Double) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The holder survives recomposition, and its two fields are reassigned on every composition.
    // The MapEventsReceiver built in update reads them when a tap happens, so it calls the newest
    // lambdas.
    val callbacks = remember { OsmTapCallbacks() }
    callbacks.onLongPress = onMapLongPress
    callbacks.onSingleTap = onMapSingleTap

    /** [MapView] reference for the lifecycle (pause / resume). */
    val mapHolder = remember { mutableStateOf<MapView?>(null) }
    // The lifecycle owner is a key of the DisposableEffect below, which pauses and resumes the
    // map.
    val lifecycleOwner = LocalLifecycleOwner.current

    // The factory runs once per view instance. The update block runs after it and again whenever a
    // parameter it reads changes.
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            MapView(ctx).apply {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                // No network access, so no tiles are fetched. The tile source set below stays
                // unused while tilesOverlay is disabled.
                setUseDataConnection(false)
                // MapView.setBackgroundColor only colours the (disabled) tiles overlay.
                background = ColorDrawable(Color.rgb(18, 18, 20))
                setMultiTouchControls(true)
                setTilesScaledToDpi(true)
                setTileSource(TileSourceFactory.MAPNIK)
                overlayManager.tilesOverlay.setEnabled(false)
                // Scale bar at the bottom right.
                overlays.add(
                    ScaleBarOverlay(this).apply {
                        setCentred(false)
                        setAlignBottom(true)
                        setAlignRight(true)
                    },
                )
                // Posted so it runs once the view is set up. The first frame shows the plan origin
                // (0 m, 0 m) at zoom 4.
                post {
                    controller.setZoom(4.0)
                    controller.setCenter(GeoPoint(0.0, 0.0))
                }
            }
        },
        onRelease = { mapView ->
            // On release, the view is paused, then detached.
            try {
                // Pauses the map before detaching it. Any exception is logged and not rethrown.
                mapView.onPause()
                mapView.onDetach()
            } catch (e: Exception) {
                Log.e(OSM_MAP_LOG, "onRelease MapView", e)
            }
        },
        update = { mapView ->
            try {
                // Publishes the view to state only when it differs. This lets the lifecycle effect
                // below key on it.
                if (mapHolder.value !== mapView) {
                    mapHolder.value = mapView
                }
                // Only these four overlay types are removed, so the ScaleBarOverlay added in the
                // factory survives every rebuild.
                mapView.overlays.removeAll { ov ->
                    ov is Marker || ov is Polyline || ov is Polygon || ov is MapEventsOverlay
                }

                val ctx = mapView.context

                // Polylines named exactly "Mur profil" or "Aire profil" are skipped, and so are
                // polylines with fewer than two vertices.
                polylines.forEach { poly ->
                    if (poly.name == "Mur profil") {
                        return@forEach
                    }
                    if (poly.name == "Aire profil") {
                        return@forEach
                    }
                    if (poly.vertices.size < 2) return@forEach
                    val pts = poly.vertices.map { v ->
                        metersToDisplayGeo(v.latitude, v.longitude)
                    }
                    val stroke = colorForPolyline(poly, layers)
                    val fill = poly.fillColorArgb
                    // Stroke width is clamped to 2..48 px, so a zero or huge width is still drawn.
                    val w = poly.strokeWidthPx.coerceIn(2f, 48f)
                    // Only unfilled lines are dashed, with the pattern scaled to the width. For
                    // example, w = 4 gives 12 px on and 8 px off.
                    val dash = if (poly.strokeDashed && fill == null) {
                        DashPathEffect(floatArrayOf(3f * w, 2f * w), 0f)
                    } else {
                        null
                    }
                    // A filled polygon needs a fill colour, a closed polyline and at least 3
                    // points. A closed polyline without fill instead gets its first point
                    // appended, so the ring is drawn. A fill colour on an open or short polyline
                    // produces a plain line with no dash, because dash is null whenever fill is
                    // set.
                    if (fill != null && poly.closed && pts.size >= 3) {
                        // Every overlay is inserted at index 0, and lower indices are drawn first.
                        // Each later insertion therefore goes beneath the earlier ones. The final
                        // order from bottom to top is: points, station labels, station dots,
                        // left/right, radial, highlight and wire segments, polylines, then the
                        // scale bar and the tap overlay.
                        mapView.overlays.add(
                            0,
                            Polygon(mapView).apply {
                                setPoints(ArrayList(pts))
                                outlinePaint.color = stroke
                                outlinePaint.strokeWidth = w
                                outlinePaint.pathEffect = dash
                                fillPaint.color = fill
                            },
                        )
                    } else {
                        val polyPts = if (poly.closed && pts.size >= 3) {
                            pts + pts.first()
                        } else {
                            pts
                        }
                        mapView.overlays.add(
                            0,
                            Polyline(mapView).apply {
                                setPoints(polyPts)
                                outlinePaint.strokeWidth = w
                                outlinePaint.color = stroke
                                outlinePaint.pathEffect = dash
                            },
                        )
                    }
                }

                // Segment endpoints are GeoPoints holding plan metres (North, East), so they go
                // through planGeoPointToDisplay, like the vertices do.
                surveyLegWireSegments.forEach { (a, b) ->
                    mapView.overlays.add(
                        0,
                        Polyline(mapView).apply {
                            setPoints(listOf(planGeoPointToDisplay(a), planGeoPointToDisplay(b)))
                            outlinePaint.strokeWidth = 4f
                            outlinePaint.color = Color.argb(235, 200, 200, 215)
                        },
                    )
                }
                // These are inserted after the wire segments, so the 7 px red lines sit beneath
                // the 4 px wire lines, and the wider stroke shows around them.
                surveyLegHighlightSegments.forEach { (a, b) ->
                    mapView.overlays.add(
                        0,
                        Polyline(mapView).apply {
                            setPoints(listOf(planGeoPointToDisplay(a), planGeoPointToDisplay(b)))
                            outlinePaint.strokeWidth = 7f
                            outlinePaint.color = Color.argb(255, 229, 57, 53)
                        },
                    )
                }
                surveyRadialSegments.forEach { (a, b) ->
                    mapView.overlays.add(
                        0,
                        Polyline(mapView).apply {
                            setPoints(listOf(planGeoPointToDisplay(a), planGeoPointToDisplay(b)))
                            outlinePaint.strokeWidth = 2.5f
                            outlinePaint.color = Color.argb(200, 130, 200, 255)
                        },
                    )
                }
                surveyLeftRightSegments.forEach { (a, b) ->
                    mapView.overlays.add(
                        0,
                        Polyline(mapView).apply {
                            setPoints(listOf(planGeoPointToDisplay(a), planGeoPointToDisplay(b)))
                            outlinePaint.strokeWidth = 3f
                            outlinePaint.color = Color.argb(230, 128, 203, 196)
                        },
                    )
                }
                // Reference stations get a 9 dp amber dot, and other stations a 7.5 dp grey dot,
                // centred on the station. A new bitmap is created for each marker on each update.
                surveyStationMarkers.forEach { sp ->
                    mapView.overlays.add(
                        0,
                        Marker(mapView).apply {
                            position = planGeoPointToDisplay(sp.point)
                            title = sp.code
                            snippet = sp.subtitle
                            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                            icon = stationDotDrawable(
                                ctx,
                                if (sp.isReference) {
                                    Color.rgb(255, 193, 7)
                                } else {
                                    Color.rgb(200, 200, 215)
                                },
                                if (sp.isReference) 9f else 7.5f,
                            )
                        },
                    )
                }
                surveyStationNumberLabels.forEach { sp ->
                    mapView.overlays.add(
                        0,
                        Marker(mapView).apply {
                            position = planGeoPointToDisplay(sp.point)
                            title = sp.code
                            // An x anchor of 0 puts the label bitmap's left edge on the station,
                            // vertically centred, so the code reads to the right of the dot.
                            setAnchor(0f, Marker.ANCHOR_CENTER)
                            icon = stationCodeLabelDrawable(ctx, sp.code)
                        },
                    )
                }

                // The fit runs on every update while the list is non-empty, so it repeats until
                // this parameter changes. It is posted so it happens after layout, animated, with
                // a 96 px border.
                if (autoFitPoints.isNotEmpty()) {
                    val geos = ArrayList(autoFitPoints.map { planGeoPointToDisplay(it) })
                    val box = BoundingBox.fromGeoPoints(geos)
                    mapView.post {
                        mapView.zoomToBoundingBox(box, true, 96)
                        onAutoFitApplied()
                    }
                }

                points.forEach { pt ->
                    mapView.overlays.add(
                        0,
                        Marker(mapView).apply {
                            // A TopoPoint holds plan metres in its latitude/longitude fields.
                            position = metersToDisplayGeo(pt.latitude, pt.longitude)
                            title = pt.name.ifBlank { "Point" }
                            // The snippet shows the raw metres, for example "1234.50000,
                            // -56.25000". It uses the default locale, so the decimal separator may
                            // be a comma.
                            snippet =
                                "%.5f, %.5f".format(
                                    pt.latitude,
                                    pt.longitude,
                                )
                            // The bottom anchor puts the dot's lower edge on the point, not its
                            // centre.
                            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                            icon = stationDotDrawable(
                                ctx,
                                Color.rgb(255, 87, 34),
                                10f,
                            )
                        },
                    )
                }

                // Added without an index, so it ends up last in the list. Both handlers return
                // true, which marks the tap as handled.
                mapView.overlays.add(
                    MapEventsOverlay(
                        object : MapEventsReceiver {
                            override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                                // Example: a tap at (0.01, 0.02) is reported as (1113.2 m, 2226.4
                                // m).
                                val (n, e) = displayGeoToMeters(p.latitude, p.longitude)
                                callbacks.onSingleTap(n, e)
                                return true
                            }

                            override fun longPressHelper(p: GeoPoint): Boolean {
                                val (n, e) = displayGeoToMeters(p.latitude, p.longitude)
                                callbacks.onLongPress(n, e)
                                return true
                            }
                        },
                    ),
                )

                // Forces a redraw so the rebuilt overlays show without waiting for a map gesture.
                mapView.invalidate()
            } catch (e: Exception) {
                // If an exception happens midway, the overlays are left partly rebuilt until the
                // next successful update.
                Log.e(OSM_MAP_LOG, "Échec mise à jour des calques carte", e)
            }
        },
    )

    // The value is null until the first update block has run.
    val mv = mapHolder.value
    // The effect restarts when the owner or the view changes. With no view yet, it registers
    // nothing and its dispose does nothing.
    DisposableEffect(lifecycleOwner, mv) {
        val m = mv ?: return@DisposableEffect object : DisposableEffectResult {
            override fun dispose() = Unit
        }
        val obs = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> m.onResume()
                Lifecycle.Event.ON_PAUSE -> m.onPause()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            m.onResume()
        }
        object : DisposableEffectResult {
            /**
             * Removes the observer before pausing the map, so a later lifecycle event cannot
             * resume a view this effect no longer owns.
             */
            override fun dispose() {
                lifecycleOwner.lifecycle.removeObserver(obs)
                m.onPause()
            }
        }
    }
}
