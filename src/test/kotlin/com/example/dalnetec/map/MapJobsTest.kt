/*
 * Exercises the map screen through MainActivity on a fixed small screen, and in MapRulesTest calls
 * the summary and plan helper functions directly on hand-built stations and shots. MapJobsTest
 * waits for the demo project's bootstrap survey, then replaces it with a TROX file and opens the
 * map from the drawer. It finds the osmdroid MapView by walking the window's view tree and reads
 * its stations and lines as Marker and Polyline overlays. Touch positions are computed from the
 * MapView projection plus its window offset, relative to the compose root. A map tap needs both
 * the main looper's clock and real time to advance.
 */
package com.example.dalnetec.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.os.Looper
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.example.dalnetec.MainActivity
import com.example.dalnetec.R
import com.example.dalnetec.FreshApp
import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.data.SurveyShot
import com.example.dalnetec.data.SurveyStation
import com.example.dalnetec.data.TopoPoint
import com.example.dalnetec.ui.map.buildMapTopoSummaryText
import com.example.dalnetec.ui.map.surveyDescendantLegSegmentsPlan
import com.example.dalnetec.ui.map.surveyLatestLegSegmentPlan
import com.example.dalnetec.ui.map.surveyPlanLeftRightSegments
import com.example.dalnetec.ui.plansketch.surveyProfileTraversal
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The map jobs I1–I5, run from MainActivity on the survey of stubs/steps/trox-a.trox (A0→A1→A2→A3, a splay at A2). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-mdpi")
class MapJobsTest {
    /**
     * Applied only through chain, inside FreshApp.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(FreshApp()).around(rule)

    private fun text(id: Int, vararg args: Any) = rule.activity.getString(id, *args)
    /**
     * Unlike the backup tests' wait, a timeout gives no screen dump; a condition that throws
     * counts as false.
     */
    private fun until(what: () -> Boolean) = rule.waitUntil(30_000) { runCatching(what).getOrDefault(false) }
    private val survey get() = AppContainer.surveyRepository
    private val topo get() = AppContainer.topoRepository

    /** Loads the TROX survey into the demo project and opens the map from the drawer. */
    private fun openMapOnSurvey() {
        // The survey of the demo project is bound once its bootstrap station "0" shows.
        until {
            AppContainer.projectRepository.currentProjectId.value != null && survey.stations.value.isNotEmpty() &&
                rule.onAllNodesWithContentDescription(text(R.string.cd_open_drawer)).fetchSemanticsNodes().isNotEmpty()
        }
        // Reads the TROX file relative to the test's working directory and replaces the whole
        // survey network with it.
        runBlocking { survey.importTroxReplacingSurveyNetwork(File("stubs/steps/trox-a.trox").readText()) }
        // Four stations means the import has replaced the single bootstrap station.
        until { survey.stations.value.size == 4 }
        rule.onNodeWithContentDescription(text(R.string.cd_open_drawer)).performClick()
        rule.onNodeWithText(text(R.string.drawer_map)).performClick()
        // A zoom above 15 shows the map has started fitting to the survey.
        until { (mapView()?.zoomLevelDouble ?: 0.0) > 15.0 }
        runLooper(1500) // lets the animated fit end
    }

    private fun mapView(): MapView? = find(rule.activity.window.decorView)
    /**
     * Depth-first search for the first MapView; it returns null when the map is not in the view
     * tree, which i2 uses to detect the profile view.
     */
    private fun find(v: View): MapView? =
        v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /** Lines on the map drawn with this width (legs 4, highlight 7, splays 2.5, left/right widths 3). */
    private fun lines(width: Float) = mapView()!!.overlays.filterIsInstance<Polyline>().filter { it.outlinePaint.strokeWidth == width }

    /**
     * Throws if no station has this code.
     */
    private fun station(code: String) = survey.stations.value.first { it.code == code }

    /** The screen point (in the compose root) of plan metres North/East. */
    private fun screenAt(northM: Double, eastM: Double): Offset {
        val mv = mapView()!!
        // Divides metres by the same 111_320.0 factor used throughout these tests to get the
        // GeoPoint, then projects it to MapView pixels.
        val p = mv.projection.toPixels(GeoPoint(northM / 111_320.0, eastM / 111_320.0), null)
        val loc = IntArray(2).also { mv.getLocationInWindow(it) }
        val root = rule.onAllNodes(isRoot())[0].fetchSemanticsNode().positionInWindow
        // Adds the MapView's window position and subtracts the compose root's, giving coordinates
        // that performTouchInput on the root understands.
        return Offset(p.x + loc[0] - root.x, p.y + loc[1] - root.y)
    }

    /** Lets the app run for this long (the compose clock drives the main looper's). */
    private fun runLooper(ms: Long) {
        // The compose clock drives the main looper's clock, so advancing it also runs the app's
        // timed work.
        rule.mainClock.advanceTimeBy(ms)
        rule.waitForIdle()
    }

    private fun tapMap(northM: Double, eastM: Double) {
        // The click is sent to the compose root at the offset computed for these plan metres.
        rule.onAllNodes(isRoot())[0].performTouchInput { click(screenAt(northM, eastM)) }
        // The map confirms a single tap once the main looper's clock passes the double-tap timeout;
        // the app's background work runs in real time meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100L))
        // Sleeps in real time for the double-tap timeout plus 200 ms, idling every 50 ms, so
        // background work started by the tap can finish.
        val end = System.currentTimeMillis() + ViewConfiguration.getDoubleTapTimeout() + 200L
        do { Thread.sleep(50); rule.waitForIdle() } while (System.currentTimeMillis() < end)
    }

    private fun longPressMap(northM: Double, eastM: Double) {
        val at = screenAt(northM, eastM)
        val root = rule.onAllNodes(isRoot())[0]
        // Holds the pointer down while the clock passes the long-press timeout, which fires the
        // long press before the pointer moves.
        root.performTouchInput { down(at) }
        runLooper(ViewConfiguration.getLongPressTimeout() + 100L)
        // Sends a move event after the same delay, then lifts the pointer to end the gesture.
        root.performTouchInput { move(ViewConfiguration.getLongPressTimeout() + 100L); up() }
        rule.waitForIdle()
    }

    /**
     * True when any node's text contains the part anywhere.
     */
    private fun summaryHas(part: String) = rule.onAllNodes(hasText(part, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun i1PlanShowsStationsLegsSplaysWidthsAndLabelsFittedToTheSurvey() {
        openMapOnSurvey()
        val titles = mapView()!!.overlays.filterIsInstance<Marker>().map { it.title }
        // Each station code appears on exactly two markers.
        listOf("A0", "A1", "A2", "A3").forEach { code -> assertEquals(code, 2, titles.count { it == code }) }
        // Lines are told apart by width: three legs of width 4 (A0→A1→A2→A3) and one splay of
        // width 2.5.
        assertEquals(3, lines(4f).size)
        assertEquals(1, lines(2.5f).size)
        // Six left/right width lines come from the TROX data.
        assertEquals(6, lines(3f).size)
        // Every station lies inside the fitted view.
        val box = mapView()!!.boundingBox
        // Each station is converted to a GeoPoint by the same factor as screenAt and must fall
        // inside the visible bounding box.
        survey.stations.value.forEach { st -> assertTrue(st.code, box.contains(st.northingM / 111_320.0, st.eastingM / 111_320.0)) }
        // The development length is formatted to two decimals in the device locale, as the summary
        // does.
        assertTrue(summaryHas(text(R.string.map_summary_development, "%.2f".format(rule.activity.resources.configuration.locales[0], 16.35))))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun i2SwitchesToTheDevelopedProfileAndBackToTheFittedPlan() {
        openMapOnSurvey()
        rule.onNodeWithText(text(R.string.map_view_profile_dev)).performClick()
        rule.waitForIdle()
        // In the profile view the MapView leaves the view tree, and the profile button is disabled
        // because it is the active view.
        assertNull(mapView())
        rule.onNodeWithText(text(R.string.map_view_profile_dev)).assertIsNotEnabled()
        // Panned left by more than half its width, the profile still has grid lines on its right side.
        rule.onAllNodes(isRoot())[0].performTouchInput { swipe(Offset(340f, 600f), Offset(20f, 600f)) }
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        // Draws the whole window into a bitmap on the UI thread, then reads pixel row 600.
        val shown = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { rule.runOnUiThread { view.draw(Canvas(it)) } }
        val row = IntArray(view.width) { shown.getPixel(it, 600) }
        // The most frequent colour in the row is taken as the background, so any other colour near
        // the right edge is a grid line.
        val background = row.groupBy { it }.maxByOrNull { it.value.size }!!.key
        assertTrue((view.width - 100 until view.width).any { row[it] != background })
        rule.onNodeWithText(text(R.string.map_view_plan)).assertIsEnabled().performClick()
        // Without advancing the compose clock the fit would never finish, since only the test
        // moves that clock.
        runLooper(1500) // the fit is animated on the looper's clock, which only the test advances
        until { (mapView()?.zoomLevelDouble ?: 0.0) > 15.0 }
        assertEquals(3, lines(4f).size)
    }

    @Test
    fun i3SummaryShowsTheEntrancePositionInUtmOnceAnEntrancePointIsSet() {
        openMapOnSurvey()
        // Before any entrance point exists, the summary shows the missing-latitude line.
        assertTrue(summaryHas(text(R.string.map_summary_lat_missing)))
        topo.addPoint("Entrée", 45.2, 5.75, 1200.0, null)
        until { topo.points.value.size == 1 }
        val projectId = AppContainer.projectRepository.currentProjectId.value!!
        // Marking the point as the project's entrance switches the summary to its position.
        AppContainer.entranceReferenceRepository.setEntrancePointId(projectId, topo.points.value.single().id)
        val loc = rule.activity.resources.configuration.locales[0]
        // Latitude is formatted to six decimals with the hemisphere letter N.
        until { summaryHas(text(R.string.map_summary_lat, "%.6f".format(loc, 45.2), "N")) }
        // Only the UTM line's text before its first colon is checked, so the coordinates after it
        // do not matter.
        assertTrue(summaryHas(text(R.string.map_summary_utm, "31", "N", 0, 0).substringBefore(':').trim()))
        // The altitude line takes the entrance point's 1200.0, formatted to two decimals.
        assertTrue(summaryHas(text(R.string.map_summary_altitude, "%.2f".format(loc, 1200.0))))
        assertFalse(summaryHas(text(R.string.map_summary_lat_missing)))
    }

    @Test
    fun i4DrawsALineByTapsCancelsOneAndAddsAPointByLongPress() {
        openMapOnSurvey()
        // Starts line mode; each tap in this mode adds a vertex.
        rule.onNodeWithText(text(R.string.map_line_start)).performClick()
        val taps = listOf(1.0 to 1.0, 4.0 to 6.0, 2.0 to 8.0)
        taps.forEach { (n, e) -> tapMap(n, e) }
        rule.onNodeWithText(text(R.string.map_line_finish)).performClick()
        // Finishing saves one polyline whose vertex count matches the three taps.
        until { topo.polylines.value.singleOrNull()?.vertices?.size == 3 }
        val v = topo.polylines.value.single().vertices
        // Each tapped north/east pair must lie within 0.3 of some stored vertex in both
        // components.
        taps.forEach { (n, e) -> assertTrue("$n,$e", v.any { Math.abs(it.latitude - n) < 0.3 && Math.abs(it.longitude - e) < 0.3 }) }
        // A cancelled line leaves nothing behind.
        rule.onNodeWithText(text(R.string.map_line_start)).performClick()
        tapMap(0.0, 5.0)
        // The line in progress is already stored after one tap, so two polylines exist until the
        // cancel.
        until { topo.polylines.value.size == 2 }
        rule.onNodeWithText(text(R.string.map_line_cancel)).performClick()
        until { topo.polylines.value.size == 1 }
        // Outside line mode a tap adds nothing; a long press adds a point there.
        tapMap(0.0, 5.0)
        longPressMap(3.0, 2.0)
        until { topo.points.value.size == 1 }
        // The long press adds a point only; the polyline count stays at one.
        assertEquals(1, topo.polylines.value.size)
        assertEquals(3.0, topo.points.value.single().latitude, 0.3)
        assertEquals(2.0, topo.points.value.single().longitude, 0.3)
    }

    @Test
    fun i5HighlightsTheLatestLegNothingOrTheBranchOfAPickedStation() {
        openMapOnSurvey()
        // Highlights are the width-7 lines, converted back to north/east metres by multiplying by
        // the same factor.
        fun highlighted() = lines(7f).map { l -> l.actualPoints.map { it.latitude * 111_320.0 to it.longitude * 111_320.0 } }
        fun leg(a: String, b: String) = listOf(station(a), station(b)).map { it.northingM to it.eastingM }
        fun assertLegs(vararg legs: List<Pair<Double, Double>>) {
            val got = highlighted()
            assertEquals(legs.size, got.size)
            // Each wanted leg must match some highlighted line point by point within 0.01 m.
            legs.forEach { want -> assertTrue(got.any { g -> g.zip(want).all { (p, q) -> kotlin.math.abs(p.first - q.first) < 0.01 && kotlin.math.abs(p.second - q.second) < 0.01 } }) }
        }
        // By default the newest leg, A2→A3, is highlighted.
        assertLegs(leg("A2", "A3"))
        rule.onNodeWithText(text(R.string.map_highlight_none)).performClick()
        rule.waitForIdle()
        // The "none" choice removes every highlight line.
        assertLegs()
        rule.onNodeWithText(text(R.string.map_highlight_branch)).performClick()
        rule.onNodeWithText(text(R.string.map_pick_branch_station_title)).assertExists()
        rule.onNodeWithText("A1").performClick()
        rule.waitForIdle()
        // Picking A1 highlights the legs from A1 onward: A1→A2 and A2→A3.
        assertLegs(leg("A1", "A2"), leg("A2", "A3"))
        rule.onNodeWithText(text(R.string.map_highlight_latest)).performClick()
        rule.waitForIdle()
        // Returning to "latest" highlights A2→A3 alone again.
        assertLegs(leg("A2", "A3"))
    }
}

/** The rules the map rests on: the summary's branches and the plan's highlight and width segments. */
@RunWith(RobolectricTestRunner::class)
class MapRulesTest {
    /**
     * The application's resources, used to build and to check the summary strings.
     */
    private val res = RuntimeEnvironment.getApplication().resources

    /**
     * Every station belongs to project "p" and uses its id as its code; its arguments are east,
     * north and height in that order.
     */
    private fun st(id: String, e: Double, n: Double, z: Double, ref: Boolean = false, at: Long = 0) =
        SurveyStation(id, "p", id, e, n, z, ref, false, null, at)

    /**
     * Every shot shares the same fixed measurement values; only the stations, the time and the
     * optional lg and ld vary. A null target makes the shot a splay.
     */
    private fun shot(id: String, from: String, to: String?, at: Long, lg: Double? = null, ld: Double? = null) =
        SurveyShot(id, "p", from, to, 10.0, 90.0, 0.0, lg, ld, null, null, null, at)

    /**
     * A point in project "p", named by its id.
     */
    private fun point(id: String, lat: Double, lon: Double, alt: Double? = null) = TopoPoint(id, "p", null, id, lat, lon, alt, null, 0)

    @Test
    fun summaryFallsBackWithoutAUsableEntranceAndTakesTheReferenceStationAltitude() {
        // S is at height 50 and the reference station R at 120, so the fallback altitude shows
        // which station was chosen.
        val stations = listOf(st("S", 0.0, 0.0, 50.0, at = 1), st("R", 10.0, 0.0, 120.0, ref = true, at = 2))
        val shots = listOf(shot("1", "R", "S", 1))
        // No id, an id with no point, an implausible position: the "missing" lines.
        listOf(null, "nope", "bad").forEach { id ->
            val lines = buildMapTopoSummaryText(res, stations, shots, listOf(point("bad", 95.0, 5.0)), id).lines()
            assertTrue(id, lines.contains(res.getString(R.string.map_summary_lat_missing)))
            assertTrue(id, lines.contains(res.getString(R.string.map_summary_lon_missing)))
        }
        val loc = res.configuration.locales[0]
        val noEntrance = buildMapTopoSummaryText(res, stations, shots, emptyList(), null)
        // With no entrance, the altitude line shows the reference station's 120, not S's 50.
        assertTrue(noEntrance.contains(res.getString(R.string.map_summary_altitude, "%.2f".format(loc, 120.0))))
        // Southern and western entrance: hemisphere letters, unsigned values.
        val south = buildMapTopoSummaryText(res, stations, shots, listOf(point("e", -33.5, -70.25)), "e")
        assertTrue(south.contains(res.getString(R.string.map_summary_lat, "%.6f".format(loc, 33.5), "S")))
        assertTrue(south.contains(res.getString(R.string.map_summary_lon, "%.6f".format(loc, 70.25), "W")))
        // Only the UTM label before the first colon is compared.
        assertTrue(south.contains(res.getString(R.string.map_summary_utm, "19", "S", 0, 0).substringBefore(':').trim()))
        // No station at all: no altitude.
        assertTrue(buildMapTopoSummaryText(res, emptyList(), emptyList(), emptyList(), null)
            .contains(res.getString(R.string.map_summary_altitude_missing)))
    }

    @Test
    fun developedProfileKeepsTheParentThatFixedEachDistanceInALoop() {
        // A is at the origin, B is 10 m east, C is 10 m north, and D is at 10 east and 10 north,
        // so the four legs form a loop.
        val stations = listOf(st("A", 0.0, 0.0, 0.0, ref = true), st("B", 10.0, 0.0, 0.0), st("C", 0.0, 10.0, 0.0), st("D", 10.0, 10.0, 0.0))
        // A→B, A→C, B→D, C→D: D is queued from B first, which fixes its distance and stays its parent.
        val traversal = surveyProfileTraversal(stations, listOf(shot("1", "A", "B", 1), shot("2", "A", "C", 2), shot("3", "B", "D", 3), shot("4", "C", "D", 4)))
        // D's distance is 20: 10 for A→B plus 10 for B→D.
        assertEquals(20.0, traversal.stationMap.getValue("D").sM, 1e-9)
        assertEquals("B", traversal.parentByStationId["D"])
    }

    @Test
    fun highlightsFollowLegsOnlyAndSurviveALoop() {
        val stations = listOf(st("A", 0.0, 0.0, 0.0), st("B", 10.0, 0.0, 0.0), st("C", 20.0, 0.0, 0.0), st("D", 10.0, 10.0, 0.0))
        // A→B→C→D→B closes a loop; the splay from C is the newest shot.
        val shots = listOf(shot("1", "A", "B", 1), shot("2", "B", "C", 2), shot("3", "C", "D", 3), shot("4", "D", "B", 4), shot("5", "C", null, 9))
        // The newest shot is the splay from C at time 9, so the latest leg is D→B at time 4.
        val latest = surveyLatestLegSegmentPlan(stations, shots)!!
        // The pair runs from D to B; each GeoPoint holds the plain north and east metres.
        assertEquals(GeoPoint(10.0, 10.0) to GeoPoint(0.0, 10.0), latest)
        // With only a splay there is no leg, so the result is null.
        assertNull(surveyLatestLegSegmentPlan(stations, listOf(shot("5", "C", null, 9))))
        // From B, three of the four legs count even though D→B loops back to B.
        assertEquals(3, surveyDescendantLegSegmentsPlan(stations, shots, "B").size)
        // An unknown station id gives no segments.
        assertEquals(0, surveyDescendantLegSegmentsPlan(stations, shots, "X").size)
    }

    @Test
    fun widthsGoLeftAndRightOfTheLegMiddle() {
        // Leg heading East from (0,0) to (0,10): left is North.
        val stations = listOf(st("A", 0.0, 0.0, 0.0), st("B", 10.0, 0.0, 0.0))
        // A at the origin and B 10 m east make a leg heading East, with lg 2.0 and ld 3.0.
        val segs = surveyPlanLeftRightSegments(stations, listOf(shot("1", "A", "B", 1, lg = 2.0, ld = 3.0)))
        assertEquals(2, segs.size)
        // Each segment runs from the leg middle outward; this is the offset of its outer end in
        // north and east.
        val ends = segs.map { (mid, out) -> (out.latitude - mid.latitude) to (out.longitude - mid.longitude) }.toSet()
        // After rounding to two decimals, lg gives 2 m north and ld gives 3 m south.
        assertEquals(setOf(2.0 to 0.0, -3.0 to 0.0), ends.map { (n, e) -> Math.round(n * 100) / 100.0 to Math.round(e * 100) / 100.0 }.toSet())
        // With only lg set, there is a single segment.
        assertEquals(1, surveyPlanLeftRightSegments(stations, listOf(shot("1", "A", "B", 1, lg = 2.0))).size)
    }
}
