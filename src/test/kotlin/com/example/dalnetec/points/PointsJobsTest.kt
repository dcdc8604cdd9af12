/*
 * Drives the Points screen of MainActivity under Robolectric and checks the list, the add and edit
 * dialog, GPS capture and its errors, the entrance checkbox and deletion, and also calls the GPS
 * filtering and averaging functions directly. The FreshApp rule wraps the Compose rule, so fresh
 * app state is set up before the activity launches. openPoints waits for the seeded demo project
 * and the drawer button, optionally adds points through the topo repository, and then navigates.
 * Most checks poll repository flows or the semantics tree through until, because the list and the
 * stored values follow actions asynchronously.
 */
package com.example.dalnetec.points

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.dalnetec.MainActivity
import com.example.dalnetec.R
import com.example.dalnetec.FreshApp
import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.location.GpsRawSample
import com.example.dalnetec.location.aggregateGpsSamples
import com.example.dalnetec.location.filterGpsSamples
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The points jobs E1–E5, from MainActivity's drawer on the demo project (current at first start). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h720dp-mdpi")
class PointsJobsTest {
    /**
     * Carries no rule annotation of its own: it runs only as the inner rule of chain, so the
     * activity starts after FreshApp has prepared the app.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(FreshApp()).around(rule)

    /**
     * Resolves through the activity's resources with format arguments, so expected strings follow
     * the activity's current language.
     */
    private fun text(id: Int, vararg args: Any) = rule.activity.getString(id, *args)
    /**
     * The inner runCatching turns a throwing condition, such as a missing node or a null current
     * project, into false so it is retried. On timeout, the waitUntil failure is replaced by an
     * AssertionError listing every text shown, which makes failures readable. The default wait is
     * 10 s.
     */
    private fun until(ms: Long = 10_000, what: () -> Boolean) = runCatching { rule.waitUntil(ms) { runCatching(what).getOrDefault(false) } }.onFailure {
        // An empty substring matches every node that has text. Each node reports its Text list, or
        // its EditableText when it has no Text.
        val texts = rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().map { (it.config.getOrNull(SemanticsProperties.Text) ?: it.config.getOrNull(SemanticsProperties.EditableText)).toString() }
        throw AssertionError("timed out; screen: $texts")
    }
    private val topo get() = AppContainer.topoRepository
    /**
     * Throws when no project is current. Callers inside until see that as false.
     */
    private val project get() = AppContainer.projectRepository.currentProjectId.value!!
    private fun entrance() = runBlocking { AppContainer.entranceReferenceRepository.getEntrancePointId(project) }
    /**
     * Unlike assertExists it never throws, so it can be used as an until condition. hasText
     * defaults to an exact, case-sensitive match.
     */
    private fun shown(t: String) = rule.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Formats with six decimals in the default locale. For example, 45.3 and 5.4 give "45.300000,
     * 5.400000" under a dot-decimal locale.
     */
    private fun coords(lat: Double, lon: Double) = "%.6f, %.6f".format(lat, lon)

    /** Opens Points from the drawer once the demo project is current; adds [points] (name, lat, lon, alt, note) first. */
    private fun openPoints(vararg points: List<Any?>) {
        // The demo project is seeded at first start: its row and the current choice; the shell is up once its
        // start-up has ended (the repositories can hold the project before that).
        until {
            // projects must hold the current id and the drawer button must be on screen; the
            // repositories alone can be ready before the shell is.
            AppContainer.projectRepository.projects.value.any { it.id == project } &&
                rule.onAllNodesWithContentDescription(text(R.string.cd_open_drawer)).fetchSemanticsNodes().isNotEmpty()
        }
        // A List destructures through component1 to component5, and each cast throws if a caller
        // passes the wrong type. Waiting after each add lets every point land before the next one
        // and before navigation.
        points.forEach { (name, lat, lon, alt, note) ->
            topo.addPoint(name as String, lat as Double, lon as Double, alt as Double?, note as String?)
            until { topo.points.value.any { it.name == name } }
        }
        rule.onNodeWithContentDescription(text(R.string.cd_open_drawer)).performClick()
        rule.onNodeWithText(text(R.string.drawer_points)).performClick()
        // Lets the navigation to the Points screen settle before the test's first assertion.
        rule.waitForIdle()
    }

    /**
     * Matches the single editable node whose text contains the label. The substring match keeps it
     * matching once a value is typed; onNode fails if two fields match.
     */
    private fun field(label: Int): SemanticsNodeInteraction = rule.onNode(hasSetTextAction() and hasText(text(label), substring = true))
    /**
     * Returns the field's editable text, or "" when the node has none.
     */
    private fun value(label: Int) = field(label).fetchSemanticsNode().config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
    /**
     * Replaces the whole content, so passing "" clears the field.
     */
    private fun type(label: Int, value: String) = field(label).performTextReplacement(value)
    private fun tap(id: Int) = rule.onNodeWithText(text(id)).performClick()
    /**
     * Row index in on-screen order: index 0 is the first listed point.
     */
    private fun checkbox(row: Int) = rule.onAllNodesWithContentDescription(text(R.string.points_entrance_checkbox_cd))[row]

    /** Lets the main looper and the capture run for about [ms] of real time (the capture counts real time). */
    private fun runFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        // Sleeping advances the wall clock, which waitForIdle alone would not. For example,
        // runFor(2_000) gives about 40 passes of sleeping 50 ms and then draining.
        while (System.currentTimeMillis() < end) { Thread.sleep(50); rule.waitForIdle() }
    }

    @Test
    fun e1ListShowsEachPointAndTheNoProjectText() {
        // With no points the list shows its empty text.
        openPoints()
        rule.onNodeWithText(text(R.string.points_empty)).assertExists()
        // Added after the screen is open, so the list must pick the point up from the repository.
        topo.addPoint("Source", 45.1, 5.2, 1020.0, "captée")
        // A blank name with no altitude or note. The list is expected to show "Point" for it.
        topo.addPoint("", 45.3, 5.4)
        until { shown(coords(45.3, 5.4)) }
        // The altitude line is checked through the same formatted resource as the screen, with
        // 1020.0.
        listOf("Source", coords(45.1, 5.2), text(R.string.points_altitude_m, 1020.0), "captée", "Point").forEach {
            rule.onNodeWithText(it).assertExists()
        }
        // No entrance has been chosen yet, so the reference label must be absent.
        rule.onNodeWithText(text(R.string.points_entrance_reference)).assertDoesNotExist()
        // Clearing the current project swaps the list for the no-project message.
        AppContainer.projectRepository.clearCurrentProject()
        until { shown(text(R.string.points_no_project_message)) }
        rule.onNodeWithText("Source").assertDoesNotExist()
    }

    /** The one test through a GPS capture: fixes fed to the location provider about 2 s apart (~50 s of real time). */
    @Test
    fun e2GpsButtonFillsTheAveragedFixAndItsWarnings() {
        // The permission is granted before the tap, so the capture starts without a permission
        // request.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = rule.activity.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        openPoints()
        // The FAB opens the add dialog.
        rule.onNodeWithContentDescription(text(R.string.points_fab_cd)).performClick()
        type(R.string.points_field_name, "Gouffre")
        tap(R.string.points_gps_btn)
        // Twelve fixes around 45.2 / 5.3 and one 1 km off (an outlier), spaced past the capture's 1.875 s interval.
        val fixes = List(12) { i -> listOf(45.2 + (i % 3 - 1) * 1e-5, 5.3 + (i % 2) * 1e-5) } .toMutableList()
        // Inserted at index 4, this gives 13 fixes. The rejected-count warning below expects
        // exactly this one.
        fixes.add(4, listOf(45.21, 5.31))
        for ((lat, lon) in fixes) {
            shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lon; altitude = 900.0; accuracy = 4f
                // Each fix is stamped with the current wall clock and elapsed-realtime clock.
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            // 13 fixes at 2 s each take about 26 s of real time.
            runFor(2_000)
        }
        // Allows up to 40 s for the capture to finish and fill the latitude field.
        until(40_000) { value(R.string.points_field_lat).isNotEmpty() }
        rule.onNodeWithText(text(R.string.points_gps_warning_rejected, 1), substring = true).assertExists()
        // A comma decimal separator is turned into a dot before parsing, so the check holds under
        // locales that print commas.
        assertEquals(45.2, value(R.string.points_field_lat).replace(',', '.').toDouble(), 2e-5)
        assertEquals(5.3, value(R.string.points_field_lon).replace(',', '.').toDouble(), 2e-5)
        tap(R.string.points_save)
        until { topo.points.value.any { it.name == "Gouffre" } }
        // The project holds only this point, so single() cannot pick the wrong one.
        val point = topo.points.value.single()
        assertEquals(45.2, point.latitude, 2e-5)
        // The fixes carried an altitude of 900, so the saved point must have one.
        assertTrue(point.altitudeMeters != null)
    }

    @Test
    fun e2FormRefusesBadCoordinatesAndShowsGpsErrors() {
        openPoints()
        rule.onNodeWithContentDescription(text(R.string.points_fab_cd)).performClick()
        type(R.string.points_field_name, "Source")
        // Saving with a name but no coordinates shows the coordinates error.
        tap(R.string.points_save)
        rule.onNodeWithText(text(R.string.points_error_coords)).assertExists()
        // A latitude of 95 is out of range. The longitude "5,2" uses a comma, which is accepted
        // and later stored as 5.2.
        type(R.string.points_field_lat, "95")
        type(R.string.points_field_lon, "5,2")
        tap(R.string.points_save)
        rule.onNodeWithText(text(R.string.points_error_range)).assertExists()
        // Permission refused: the GPS button shows its error and starts no capture.
        shadowOf(rule.activity.application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        tap(R.string.points_gps_btn)
        rule.waitForIdle()
        // Robolectric records the request instead of showing a system dialog. The test answers it
        // itself with -1, which is PERMISSION_DENIED, for each requested permission.
        val request = shadowOf(rule.activity).lastRequestedPermission
        rule.runOnUiThread { rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { -1 }) }
        rule.onNodeWithText(text(R.string.points_gps_permission)).assertExists()
        // Permission given but the GPS provider off.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The permission is now granted but the provider is off, so the button shows the disabled
        // error.
        shadowOf(rule.activity.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        tap(R.string.points_gps_btn)
        rule.onNodeWithText(text(R.string.points_gps_disabled)).assertExists()
        // Only the latitude is fixed; the longitude typed earlier is kept.
        type(R.string.points_field_lat, "45,1")
        tap(R.string.points_save)
        until { topo.points.value.any { it.name == "Source" } }
        assertEquals(5.2, topo.points.value.single().longitude, 0.0)
        // No altitude was typed, so none is stored.
        assertNull(topo.points.value.single().altitudeMeters)
    }

    @Test
    fun gpsSamplesAreFilteredByAccuracyAndOutliersThenWeighted() {
        val near = listOf(
            GpsRawSample(45.20000, 5.30000, 2f),
            GpsRawSample(45.20002, 5.30000, 4f),
            GpsRawSample(45.0, 5.0, 30f), // too inaccurate
            GpsRawSample(45.20001, 5.30001, null),
            GpsRawSample(45.21, 5.31, 3f), // ~1.3 km off
        )
        // The 30 m sample is dropped for accuracy, and the sample about 1.3 km off is dropped as
        // an outlier.
        val filtered = filterGpsSamples(near)
        assertEquals(1, filtered.rejectedPoorAccuracy)
        assertEquals(1, filtered.rejectedOutlier)
        // Indices point into the input list, past the sample dropped for accuracy.
        assertEquals(listOf(0, 1, 3), filtered.keptIndices)
        val aggregate = aggregateGpsSamples(filtered.kept)!!
        assertEquals(3, aggregate.sampleCount)
        // Only samples with an accuracy enter the mean: (2 + 4) / 2 = 3. The null sample is left
        // out.
        assertEquals(3f, aggregate.meanAccuracyMeters!!, 0f)
        // Weights 1/4, 1/16 and 1 (no accuracy).
        assertEquals((45.2 / 4 + 45.20002 / 16 + 45.20001) / (1.0 / 4 + 1.0 / 16 + 1.0), aggregate.latitude, 1e-9)
        // Two samples left skip the outlier step.
        assertEquals(0, filterGpsSamples(listOf(GpsRawSample(45.0, 5.0, 5f), GpsRawSample(46.0, 5.0, 5f))).rejectedOutlier)
        // With no samples there is no aggregate.
        assertNull(aggregateGpsSamples(emptyList()))
    }

    @Test
    fun e3EditSavesTheNewValues() {
        openPoints(listOf("Source", 45.1, 5.2, 1020.0, "captée"))
        // Opened under a locale with other digits and separator, the fields still read back (the longitude is kept).
        val locale = Locale.getDefault()
        // The locale is swapped only while the edit dialog opens, and restored in finally. This
        // keeps coords and later code on the default locale even if the click throws.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        try {
            rule.onNodeWithContentDescription(text(R.string.points_cd_edit)).performClick()
            rule.onNodeWithText(text(R.string.points_edit_title)).assertExists()
        } finally {
            Locale.setDefault(locale)
        }
        // The altitude 1020.0 reads back as "1020".
        assertEquals("1020", value(R.string.points_field_alt_optional))
        type(R.string.points_field_name, "Source du Pic")
        type(R.string.points_field_lat, "45.15")
        // Emptying the altitude and note fields must store null for both.
        type(R.string.points_field_alt_optional, "")
        type(R.string.points_field_note_optional, "")
        tap(R.string.points_save)
        // The list's new coordinates (the dialog's own fields show the new name before the save ends).
        until { shown(coords(45.15, 5.2)) }
        val point = topo.points.value.single()
        assertEquals(45.15, point.latitude, 0.0)
        assertEquals(5.2, point.longitude, 0.0)
        assertNull(point.altitudeMeters)
        assertNull(point.note)
        assertEquals("Source du Pic", point.name)
        // The list row now shows the new coordinates too, not only the repository.
        rule.onNodeWithText(coords(45.15, 5.2)).assertExists()
    }

    @Test
    fun e4DeletingTheEntrancePointClearsTheReference() {
        // Both points have no altitude and no note.
        openPoints(listOf("Source", 45.1, 5.2, null, null), listOf("Gouffre", 45.2, 5.3, null, null))
        // The first entry of the repository's list is bound as Gouffre. Row 0 on screen is
        // expected to be the same point.
        val gouffre = topo.points.value.first().id
        checkbox(0).performClick()
        until { entrance() == gouffre }
        // Deletes the row that holds the entrance.
        rule.onAllNodesWithContentDescription(text(R.string.points_cd_delete))[0].performClick()
        // The list follows the repository a moment later.
        until { topo.points.value.size == 1 && entrance() == null && !shown("Gouffre") }
        rule.onNodeWithText("Source").assertExists()
    }

    @Test
    fun e5OneEntrancePerProjectReadByTheTroxExport() {
        openPoints(listOf("Source", 45.1, 5.2, 1020.0, null), listOf("Gouffre", 45.2, 5.3, null, null))
        // The first two ids in the repository's order, matching rows 0 and 1 on screen.
        val (gouffre, source) = topo.points.value.map { it.id }
        checkbox(0).performClick()
        until { entrance() == gouffre }
        // Ticking a second row moves the single entrance rather than adding one, as the count
        // below checks.
        checkbox(1).performClick()
        until { entrance() == source }
        rule.onAllNodes(hasText(text(R.string.points_entrance_reference))).assertCountEquals(1)
        // The !! makes the test fail if the export returns null.
        val trox = runBlocking { AppContainer.surveyRepository.exportTroxDocument() }!!
        // X and Y must start with a nonzero digit, so they are neither empty nor zero. Z must be
        // Source's altitude, 1020.0, so the export uses the current entrance point.
        assertTrue(trox, Regex("<Entree X=\"[1-9][^\"]*\" Y=\"[1-9][^\"]*\" Z=\"1020\\.0+\"").containsMatchIn(trox))
        // Unticking the entrance row clears the reference entirely.
        checkbox(1).performClick()
        until { entrance() == null && !shown(text(R.string.points_entrance_reference)) }
    }
}
