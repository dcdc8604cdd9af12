/*
 * Drives the Stations screen of MainActivity under Robolectric on a small phone configuration, and
 * checks what each gesture leaves in AppContainer.surveyRepository's stations and shots. Most
 * tests seed data through the repository, call openStations to set the entry mode and navigate
 * from the drawer, then fill dialogs with type and tapInDialog and wait with until. Station
 * coordinates are compared with hand-worked values to within 1e-6 m. The last test skips the UI
 * and calls the repository directly for its validation errors, network adjustment and deletion
 * rule.
 */
package com.example.dalnetec.survey

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.dalnetec.MainActivity
import com.example.dalnetec.R
import com.example.dalnetec.FreshApp
import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.data.SurveyEntryMode
import com.example.dalnetec.data.SurveyStation
import com.example.dalnetec.data.setSurveyEntryMode
import com.example.dalnetec.data.survey.SurveyShotAddResult
import com.example.dalnetec.data.survey.SurveyShotValidationError
import com.example.dalnetec.data.surveyEntryModeFlow
import com.example.dalnetec.storage.PublicExportStorage
import com.example.dalnetec.ui.survey.surveyShotValidationMessage
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Jobs D1–D7 (issue 7) on a phone's height, 320 × 720 dp: the radial screen's save row sits below its list. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h720dp")
class StationsJobsTest {
    /**
     * Not annotated as a rule itself; it takes effect only through chain, which fixes its order
     * relative to fresh.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    /** The session store, the repositories and the work database are process-wide: a fresh install before the app starts. */
    private val fresh = FreshApp(withMedia = true)
    /**
     * A getter, so the value is read from fresh at each use. d7 uses it as the root under which
     * the exported multimedia folder is checked.
     */
    private val media get() = fresh.media

    /**
     * RuleChain runs fresh's setup before the activity launches and its teardown after the
     * activity closes.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(fresh).around(rule)

    /**
     * Read from AppContainer on each access rather than captured at construction, so every call
     * sees whatever repository the container currently holds.
     */
    private val survey get() = AppContainer.surveyRepository
    /**
     * Resolves resources against the running activity and spreads the format arguments, for
     * example text(R.string.terrain_media_status, 1, 0). Assertions therefore match the same text
     * the UI shows.
     */
    private fun text(id: Int, vararg args: Any) = rule.activity.getString(id, *args)

    /**
     * Waits for [cond], else fails with the texts on screen. The main looper is run on each turn: the view models'
     * work resumes there after the repository's IO (rule.waitUntil alone does not run it).
     */
    private fun until(cond: () -> Boolean) {
        // The deadline is 60 seconds of wall-clock time.
        val end = System.currentTimeMillis() + 60_000
        // runCatching turns a condition that throws into false, so it simply keeps polling. This
        // covers a `!!` on a station that does not exist yet, or a node lookup that fails.
        while (!runCatching(cond).getOrDefault(false)) {
            if (System.currentTimeMillis() > end) {
                // On timeout it gathers the Text of every node in the unmerged tree, dropping
                // nodes without text, so the failure message shows what was on screen.
                val texts = rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
                    .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
                throw AssertionError("timed out; screen: $texts")
            }
            // It waits 20 ms, then waitForIdle lets pending work and recomposition settle before
            // the condition is tested again.
            Thread.sleep(20)
            rule.waitForIdle()
        }
    }

    /**
     * Uses the merged tree and hasText's default whole-text match, so a label that only contains t
     * does not count.
     */
    private fun shown(t: String) = rule.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Reads the repository's current snapshot. It returns null when no station has the code, and
     * the first match if the code appears more than once.
     */
    private fun station(code: String): SurveyStation? = survey.stations.value.firstOrNull { it.code == code }

    /** Sets the entry mode, waits for the demo project's station "0", opens Stations from the drawer. */
    private fun openStations(mode: SurveyEntryMode) {
        // Blocks until the mode flow reports the new value, so the screen opened next already
        // reads it.
        runBlocking {
            rule.activity.setSurveyEntryMode(mode)
            rule.activity.surveyEntryModeFlow().first { it == mode }
        }
        // The shell is up once the start-up has ended: the repository can hold station "0" before that.
        until { station("0") != null && rule.onAllNodesWithContentDescription(text(R.string.cd_open_drawer)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(text(R.string.cd_open_drawer)).performClick()
        rule.onNodeWithText(text(R.string.drawer_stations)).performClick()
        until { shown(text(R.string.stations_tab_legbook)) }
    }

    /**
     * performScrollTo throws when no scrollable ancestor exists. Swallowing that lets the same
     * helper serve both fixed and scrolling dialogs, and apply returns the interaction for
     * chaining.
     */
    private fun SemanticsNodeInteraction.scrolled() = apply { runCatching { performScrollTo() } }
    /**
     * Limiting matches to nodes inside a dialog stops a label that also appears on the screen
     * behind the dialog from matching.
     */
    private fun inDialog(m: SemanticsMatcher) = rule.onNode(m and hasAnyAncestor(isDialog()))
    private fun tapInDialog(t: String) = inDialog(hasText(t)).scrolled().performClick()
    /**
     * Finds an editable field by its label text and replaces its whole content. Values such as
     * "12,5" are typed with a decimal comma.
     */
    private fun type(label: String, value: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).scrolled().performTextReplacement(value)

    /** Not in the closed drawer, which lies off-screen to the left. */
    private val onScreen = SemanticsMatcher("on screen") { it.boundsInRoot.left >= 0f }

    /** The shot form from the leg book, its departure station (the first row of chips) chosen. */
    private fun openShotForm(fromCode: String) {
        rule.onNodeWithContentDescription(text(R.string.stations_fab_terrain_cd)).performClick()
        // Index 0 is the chip in the first, departure row. d3 uses index 1 to reach the same code
        // in the arrival row.
        rule.onAllNodes(hasText(fromCode) and hasAnyAncestor(isDialog()))[0].performClick()
    }

    /** The Stations screen's tab (the drawer holds another, off-screen). */
    private fun tab(label: Int) = rule.onNode(hasText(text(label)) and onScreen and SemanticsMatcher("tab") {
        // The Role.Tab check picks the tab over any other on-screen node with the same text.
        it.config.getOrNull(SemanticsProperties.Role) == androidx.compose.ui.semantics.Role.Tab
    }).performClick()

    /** Station list tab, then a tap on the station: its detail. */
    private fun openDetail(code: String) {
        tab(R.string.stations_tab_list)
        rule.onNodeWithText(code).performClick()
        // The shots section title shows that the detail has replaced the list.
        until { shown(text(R.string.station_detail_shots_title)) }
    }

    private fun addShot(from: String, to: String, l: Double, az: Double, cl: Double) = runBlocking {
        // runBlocking is needed because addShot suspends. `!!` fails at once if either code is
        // missing, and the SurveyShotAddResult is ignored.
        survey.addShot(station(from)!!.id, station(to)!!.id, l, az, cl)
    }

    /**
     * The order is easting, northing, altitude, matching the order of assertCoords' expected
     * values.
     */
    private fun coords(code: String) = station(code)!!.let { listOf(it.eastingM, it.northingM, it.altitudeM) }
    private fun assertCoords(code: String, vararg expected: Double) =
        coords(code).zip(expected.toList()).forEach { (actual, hand) -> assertEquals("$code ${coords(code)}", hand, actual, 1e-6) }

    @Test
    fun d1StationsScreenShowsModeLegbookListAndNoProject() {
        runBlocking { until { station("0") != null }; survey.addStation("A1", 0.0, 0.0, 0.0) }
        addShot("0", "A1", 10.0, 30.0, 0.0)
        openStations(SurveyEntryMode.POCKETOPO)
        until { shown(text(R.string.stations_entry_mode_current, text(R.string.stations_entry_mode_pocketopo))) }
        rule.onNodeWithText(text(R.string.stations_legbook_intro_pocketopo)).assertExists()
        rule.onNodeWithText(text(R.string.stations_legbook_col_lg)).assertDoesNotExist()
        // The leg book formats length with two decimals and azimuth and clino with one.
        listOf("0", "A1", "10.00", "30.0", "0.0").forEach { rule.onNodeWithText(it).assertExists() }
        // VisualTopo adds the four width columns.
        runBlocking { rule.activity.setSurveyEntryMode(SurveyEntryMode.VISUAL_TOPO) }
        until { shown(text(R.string.stations_entry_mode_current, text(R.string.stations_entry_mode_visual_topo))) }
        rule.onNodeWithText(text(R.string.stations_legbook_col_lg)).assertExists()
        // A leg book row opens its departure station.
        rule.onNodeWithText("A1").performClick()
        // The departure station 0's detail lists its shot as "→ A1".
        until { shown("→ A1") }
        rule.onNodeWithText(text(R.string.station_detail_back)).performClick()
        until { shown(text(R.string.stations_tab_legbook)) }
        tab(R.string.stations_tab_list)
        rule.onNodeWithText(text(R.string.stations_badge_ref)).assertExists()
        rule.onNodeWithText(text(R.string.stations_coords_line, "5.00", "8.66", "0.00")).assertExists()
        // The plan-sketch button leaves the Stations screen, and onScreen skips any copy of the
        // label in the closed drawer.
        rule.onNode(hasText(text(R.string.stations_btn_plan_sketch)) and onScreen).performClick()
        until { !shown(text(R.string.stations_tab_legbook)) }
        AppContainer.projectRepository.clearCurrentProject()
        rule.onNodeWithContentDescription(text(R.string.cd_open_drawer)).performClick()
        rule.onNodeWithText(text(R.string.drawer_stations)).performClick()
        // Clearing the current project while away and coming back shows the no-project message
        // instead of the tabs.
        until { shown(text(R.string.stations_no_project_message)) }
    }

    @Test
    fun d2AddStationRefusesDuplicate() {
        openStations(SurveyEntryMode.POCKETOPO)
        // The identical form is saved twice. On the second pass, the wait for B1 is already
        // satisfied, so the toast wait below is the real check.
        repeat(2) {
            tab(R.string.stations_tab_list)
            rule.onNodeWithContentDescription(text(R.string.stations_fab_cd)).performClick()
            type(text(R.string.stations_field_code), "B1")
            type(text(R.string.stations_field_e), "12,5")
            type(text(R.string.stations_field_n), "-3")
            type(text(R.string.stations_field_z), "2")
            tapInDialog(text(R.string.stations_save))
            until { station("B1") != null }
        }
        until { ShadowToast.getTextOfLatestToast() == text(R.string.stations_error_code_taken) }
        // The refused save must neither add a second B1 nor touch the first one's coordinates,
        // which stay 12.5, −3, 2.
        assertEquals(1, survey.stations.value.count { it.code == "B1" })
        assertCoords("B1", 12.5, -3.0, 2.0)
        rule.onNodeWithText(text(R.string.stations_coords_line, "12.50", "-3.00", "2.00")).assertExists()
    }

    @Test
    fun d3ShotFormShowsTheErrorThenSavesAndRecomputes() {
        // B1 is given hand coordinates that the shot to it later replaces.
        runBlocking { until { station("0") != null }; survey.addStation("B1", 12.5, -3.0, 2.0) }
        openStations(SurveyEntryMode.VISUAL_TOPO)
        openShotForm("0")
        tapInDialog(text(R.string.stations_shot_mode_new))
        type(text(R.string.stations_shot_new_code), "A1")
        type(text(R.string.stations_shot_azimuth), "30")
        type(text(R.string.stations_shot_length), "10")
        // A clino of 95 is outside the allowed range, so the first save must show
        // survey_shot_err_clino and store nothing.
        type(text(R.string.stations_shot_clino), "95")
        // Each width takes one Next tap and then typing into the field labelled LG, LD, HT or BS,
        // in that order.
        fun throughWidths(vararg widths: String) = widths.zip(listOf(R.string.stations_legbook_col_lg, R.string.stations_legbook_col_ld,
            R.string.stations_legbook_col_ht, R.string.stations_legbook_col_bs)).forEach { (w, label) ->
            tapInDialog(text(R.string.stations_disto_next))
            type(text(label), w)
        }
        throughWidths("1", "1,5", "2", "0,5")
        tapInDialog(text(R.string.stations_shot_save))
        until { shown(text(R.string.survey_shot_err_clino)) }
        // Four Previous taps undo the four Next taps, returning to the page that holds the clino
        // field.
        repeat(4) { tapInDialog(text(R.string.stations_disto_previous)) }
        type(text(R.string.stations_shot_clino), "0")
        throughWidths("1", "1,5", "2", "0,5")
        tapInDialog(text(R.string.stations_shot_save))
        until { survey.shots.value.size == 1 }
        val shot = survey.shots.value.single()
        // The comma-decimal entries are stored as 1.5 and 0.5.
        assertEquals(listOf(1.0, 1.5, 2.0, 0.5), listOf(shot.lgM, shot.ldM, shot.htM, shot.bsM))
        // Hand computation: 10 m at 30°, level: E = 10 sin 30° = 5, N = 10 cos 30° = 8.660254.
        assertCoords("A1", 5.0, 8.660254037844386, 0.0)
        // Then to the existing station B1 (second row of chips): 4 m east, level; its hand coordinates give way.
        tapInDialog(text(R.string.stations_shot_mode_existing))
        // Index 1 is B1's chip in the second, arrival row.
        rule.onAllNodes(hasText("B1") and hasAnyAncestor(isDialog()))[1].performClick()
        type(text(R.string.stations_shot_azimuth), "90")
        type(text(R.string.stations_shot_length), "4")
        type(text(R.string.stations_shot_clino), "0")
        // Four Next taps pass the width fields, leaving them blank.
        repeat(4) { tapInDialog(text(R.string.stations_disto_next)) }
        tapInDialog(text(R.string.stations_shot_save))
        until { survey.shots.value.size == 2 }
        // The shot runs from 0 at the origin, 4 m at 90°: E = 4 sin 90° = 4 and N = 4 cos 90° = 0.
        // These values replace B1's earlier 12.5, −3, 2.
        assertCoords("B1", 4.0, 0.0, 0.0)
    }

    @Test
    fun d4StationDetailEditsSetsReferenceAddsShotAndInverse() {
        runBlocking { until { station("0") != null }; survey.addStation("A1", 0.0, 0.0, 0.0) }
        addShot("0", "A1", 10.0, 30.0, 0.0)
        openStations(SurveyEntryMode.VISUAL_TOPO)
        openDetail("A1")
        rule.onNodeWithText(text(R.string.stations_coords_line, "5.00", "8.66", "0.00")).assertExists()
        // The only shot so far is 0 → A1, so nothing leaves A1.
        rule.onNodeWithText(text(R.string.station_detail_shots_empty)).assertExists()
        rule.onNodeWithContentDescription(text(R.string.stations_cd_edit)).performClick()
        type(text(R.string.stations_field_code), "A1b")
        type(text(R.string.stations_field_note_optional), "porche")
        tapInDialog(text(R.string.stations_save))
        until { station("A1b")?.note == "porche" }
        rule.onNodeWithText(text(R.string.stations_set_reference)).performClick()
        // The detail follows the repository a moment later.
        until { station("A1b")!!.isReference && !station("0")!!.isReference && shown(text(R.string.stations_badge_ref)) }
        rule.onNodeWithText(text(R.string.stations_badge_ref)).assertExists()
        // A shot from it to a new station: 8 m at 120°, +30°, widths left blank.
        rule.onNodeWithContentDescription(text(R.string.station_detail_shot_fab_cd)).performClick()
        tapInDialog(text(R.string.stations_shot_mode_new))
        type(text(R.string.stations_shot_new_code), "A2")
        type(text(R.string.stations_shot_azimuth), "120")
        type(text(R.string.stations_shot_length), "8")
        type(text(R.string.stations_shot_clino), "30")
        repeat(4) { tapInDialog(text(R.string.stations_disto_next)) }
        tapInDialog(text(R.string.stations_shot_save))
        until { station("A2") != null && survey.shots.value.size == 2 }
        // The form stays open after a successful save, so it is cancelled before checking the
        // detail.
        tapInDialog(text(R.string.project_cancel))
        // Hand computation: horizontal 8 cos 30° = 6.928203; E + 6.928203 sin 120° = +6, N + 6.928203 cos 120° = −3.464102, Z + 8 sin 30° = +4.
        assertCoords("A2", 11.0, 8.660254037844386 - 3.4641016151377544, 4.0)
        rule.onNodeWithText("→ A2").assertExists()
        // The inverse of A1b → A2 runs A2 → A1b, keeping the length, adding 180° to the azimuth
        // (120 → 300) and negating the clino. Because it agrees exactly with the original, A2's
        // coordinates do not move.
        rule.onNodeWithContentDescription(text(R.string.stations_shot_cd_inverse)).performClick()
        until { survey.shots.value.size == 3 }
        val inverse = survey.shots.value.last()
        assertEquals(listOf(station("A2")!!.id, station("A1b")!!.id), listOf(inverse.fromStationId, inverse.toStationId))
        assertEquals(listOf(8.0, 300.0, -30.0), listOf(inverse.lengthM, inverse.azimuthDeg, inverse.clinoDeg))
        assertCoords("A2", 11.0, 8.660254037844386 - 3.4641016151377544, 4.0)
        // SurveyStationDeletion: only the newest non-reference station without a leg out (here none) may go.
        rule.onNodeWithContentDescription(text(R.string.stations_cd_delete)).performClick()
        // Deletion is confirmed but refused; a failure toast appears and A1b remains.
        tapInDialog(text(R.string.stations_delete_confirm_yes))
        until { ShadowToast.getTextOfLatestToast() == text(R.string.stations_delete_failed) }
        assertTrue(station("A1b") != null)
    }

    @Test
    fun d5RadialSeriesFromTheShotFormIsSavedAndReturnsToTheForm() {
        openStations(SurveyEntryMode.POCKETOPO)
        openShotForm("0")
        tapInDialog(text(R.string.terrain_radials_btn))
        // The radial screen opens labelled with departure station "0".
        until { shown(text(R.string.radial_survey_dep_label, "0")) }
        fun radial(az: String, len: String, pte: String, note: String) {
            type(text(R.string.stations_legbook_col_az), az)
            type(text(R.string.stations_legbook_col_long), len)
            type(text(R.string.stations_legbook_col_pte), pte)
            type(text(R.string.stations_field_note_optional), note)
            // Each call adds one radial to the series on screen; nothing reaches the repository
            // until the series is saved.
            rule.onNodeWithText(text(R.string.radial_survey_add_to_series)).performClick()

        }
        radial("10", "3", "5", "paroi")
        radial("200", "4,5", "-10", "")
        // A series line shows the generated code (departure code, "_R", then its 1-based index),
        // followed by length, azimuth and slope.
        rule.onNodeWithText("0_R2   4.50   200.0   -10.0").assertExists()
        assertTrue(survey.shots.value.isEmpty())
        rule.onNodeWithText(text(R.string.radial_survey_save_series)).performClick()
        until { survey.shots.value.size == 2 }
        val saved = survey.shots.value
        assertEquals(listOf("0_R1", "0_R2"), saved.map { it.radialVirtualArrivalCode })
        // A blank note is stored as null.
        assertEquals(listOf("paroi", null), saved.map { it.note })
        // Radials have no arrival station; each one hangs off station 0.
        assertTrue(saved.all { it.toStationId == null && it.fromStationId == station("0")!!.id })
        // Back on the shot form, its departure station chosen again.
        until { rule.onAllNodes(hasText(text(R.string.terrain_radials_btn)) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        inDialog(hasText(text(R.string.stations_shot_towards))).assertExists()
        tapInDialog(text(R.string.project_cancel))
        // All dialogs must close once the shot form is cancelled.
        until { rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun d6DeleteShotPrunesStationsLeftWithoutShots() {
        runBlocking {
            until { station("0") != null }
            survey.addStation("A1", 0.0, 0.0, 0.0)
            survey.addStation("A2", 0.0, 0.0, 0.0)
            survey.addStation("B1", 1.0, 2.0, 3.0)
        }
        addShot("0", "A1", 10.0, 30.0, 0.0)
        // This makes a chain 0 → A1 → A2, while B1 has no shot at all.
        addShot("A1", "A2", 8.0, 120.0, 30.0)
        openStations(SurveyEntryMode.POCKETOPO)
        openDetail("A1")
        // A1's detail lists its only outgoing shot, A1 → A2, and this deletes it.
        rule.onNodeWithContentDescription(text(R.string.stations_shot_cd_delete)).performClick()
        tapInDialog(text(R.string.stations_delete_confirm_yes))
        // Only 0 → A1 remains.
        until { survey.shots.value.size == 1 }
        // A2 and the hand-made B1 have no shot left: pruned; 0 (reference) and A1 stay.
        assertEquals(listOf("0", "A1"), survey.stations.value.map { it.code })
        rule.onNodeWithText(text(R.string.station_detail_shots_empty)).assertExists()
    }

    @Test
    fun d7PhotoAndVideoOfTheDepartureStationAreSavedWithTheNextNumber() {
        // Camera permission is granted so the photo and video buttons start the capture intent
        // rather than asking for permission.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        openStations(SurveyEntryMode.POCKETOPO)
        // The single project's name prefixes every media file name and names its folder.
        val project = AppContainer.projectRepository.projects.value.single().name
        // Station "01"'s photo is not one of station "0"'s.
        PublicExportStorage.publishFile(rule.activity, File(rule.activity.cacheDir, "x.jpg").apply { writeBytes(ByteArray(5)) },
            "${project}_01_01.jpg", "image/jpeg", project, "multimedia")
        openShotForm("0")
        until { shown(text(R.string.terrain_media_status, 0, 0)) }
        fun capture(button: Int, bytes: Int) {
            tapInDialog(text(button))
            rule.waitForIdle()
            val shadow = shadowOf(rule.activity)
            // The capture intent the app started for a result; its EXTRA_OUTPUT Uri is where the
            // app expects the media.
            val started = shadow.nextStartedActivityForResult
            val target = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            // Writing the given number of bytes to that Uri stands in for the camera. The file
            // lengths checked at the end prove these bytes reached the published files.
            rule.activity.contentResolver.openOutputStream(target)!!.use { it.write(ByteArray(bytes) { 7 }) }
            // The result is delivered on the UI thread with RESULT_OK and the same Uri as data.
            rule.runOnUiThread { shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(target)) }
        }
        capture(R.string.terrain_media_photo, 100)
        until { shown(text(R.string.terrain_media_status, 1, 0)) }
        capture(R.string.terrain_media_video, 200)
        until { shown(text(R.string.terrain_media_status, 1, 1)) }
        val folder = File(media, "Documents/DalneTec/$project/multimedia")
        // The photo is numbered 01 and the later video 02, so photos and videos share one number
        // sequence per station.
        assertEquals(100L, File(folder, "${project}_0_01.jpg").length())
        assertEquals(200L, File(folder, "${project}_0_02.mp4").length())
    }

    @Test
    fun shotRulesGiveTheirMessagesAndTheNetworkIsAdjusted() = runBlocking {
        until { station("0") != null }
        val zero = station("0")!!.id
        // addStation returns a nullable id, and `!!` fails the test if creation is refused.
        val a = survey.addStation("A", 0.0, 0.0, 0.0)!!
        // The deletion rule below goes by creation time, in milliseconds: B is made in a later one than A.
        Thread.sleep(2)
        val b = survey.addStation("B", 0.0, 0.0, 0.0)!!
        fun fail(error: SurveyShotValidationError, result: SurveyShotAddResult) {
            assertEquals(SurveyShotAddResult.Failure(error), result)
        }
        // Each call breaks one rule: zero length, clino −90.5, same station at both ends, unknown
        // departure id, unknown arrival id, negative LG.
        fail(SurveyShotValidationError.LENGTH_NOT_POSITIVE, survey.addShot(zero, a, 0.0, 10.0, 0.0))
        fail(SurveyShotValidationError.CLINO_OUT_OF_RANGE, survey.addShot(zero, a, 5.0, 10.0, -90.5))
        fail(SurveyShotValidationError.SAME_STATION, survey.addShot(a, a, 5.0, 10.0, 0.0))
        fail(SurveyShotValidationError.FROM_STATION_UNKNOWN, survey.addShot("nope", a, 5.0, 10.0, 0.0))
        fail(SurveyShotValidationError.TO_STATION_NOT_IN_PROJECT, survey.addShot(zero, "nope", 5.0, 10.0, 0.0))
        fail(SurveyShotValidationError.PROFILE_DIMENSION_NEGATIVE, survey.addShot(zero, a, 5.0, 10.0, 0.0, lgM = -1.0))
        // The UI message for a validation error is the matching string resource.
        assertEquals(text(R.string.survey_shot_err_same_station), rule.activity.surveyShotValidationMessage(SurveyShotValidationError.SAME_STATION))
        // No refused call may leave a shot behind.
        assertTrue(survey.shots.value.isEmpty())
        // Two ways from 0 to B that disagree by 0.3 m: least squares spreads it, 0.1 m a leg.
        survey.addShot(zero, a, 10.0, 90.0, 0.0)
        survey.addShot(a, b, 10.0, 90.0, 0.0)
        // Via A the distance is 10 + 10 = 20 m, while the direct shot says 20.3 m. Sharing 0.3 m
        // over three legs gives A = 10.1 and B = 20.1 + 10.1 = 20.2, the direct leg shortened to
        // 20.2. Station 0 stays fixed.
        survey.addShot(zero, b, 20.3, 90.0, 0.0)
        assertCoords("A", 10.1, 0.0, 0.0)
        assertCoords("B", 20.2, 0.0, 0.0)
        assertCoords("0", 0.0, 0.0, 0.0)
        // Only the newest non-reference station with no leg out may be deleted, with its shots.
        assertEquals(false, survey.deleteStation(a))
        assertEquals(true, survey.deleteStation(b))
        assertEquals(listOf("0", "A"), survey.stations.value.map { it.code })
        // Deleting B also removes A → B and 0 → B, leaving only 0 → A.
        assertEquals(1, survey.shots.value.size)
    }
}
