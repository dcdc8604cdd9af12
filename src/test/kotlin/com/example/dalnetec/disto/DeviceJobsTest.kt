/*
 * Runs the device jobs end to end against DeviceStandIn, with the RFCOMM shadow in place of
 * Bluetooth sockets, and adds two plain tests of calibration levels and leg averaging. FreshApp
 * clears shared state before each launch, and grantBluetooth grants connect and scan permissions.
 * tearDown disconnects every field device, clears the session error and resets DeviceStandIn, so
 * no link or queued shot reaches the next test. Most jobs seed DeviceStandIn with devices in range
 * and queued shots, drive the UI through helpers that scroll and wait, then check both the screen
 * and the stored settings.
 */
package com.example.dalnetec.disto

import android.Manifest
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import com.example.dalnetec.MainActivity
import com.example.dalnetec.R
import com.example.dalnetec.FreshApp
import com.example.dalnetec.data.SurveyFieldDeviceKind
import com.example.dalnetec.data.SurveyFieldDeviceKind.DISTO_X310_A3_SPP
import com.example.dalnetec.data.SurveyFieldDeviceKind.DISTO_X_BLE
import com.example.dalnetec.data.SurveyFieldDeviceKind.SAP_5
import com.example.dalnetec.data.SurveyFieldDeviceKind.SAP_6
import com.example.dalnetec.data.clearSavedFieldDeviceAddress
import com.example.dalnetec.data.getSavedFieldDeviceAddress
import com.example.dalnetec.data.setSavedFieldDeviceAddress
import com.example.dalnetec.data.setSurveyAverageRepeatedShots
import com.example.dalnetec.data.setSurveyFieldDeviceKind
import com.example.dalnetec.data.surveyFieldDeviceKindFlow
import com.example.dalnetec.disto.DistoCalibrationQuickCheck.CalibCheckLevel
import com.example.dalnetec.disto.DistoCalibrationQuickCheck.Sample
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.DeviceStandIn
import stubs.DeviceStandIn.Shot
import stubs.MediaStoreStandIn
import java.io.File

/** The device jobs J1–J10 run from the app's start on the device link page, against the device stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceStandIn.Rfcomm::class])
class DeviceJobsTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(FreshApp()).around(rule)

    private val app get() = rule.activity.application
    /**
     * One address is shared by most jobs. When only the address is saved, the saved-device line
     * shows it in the name slot as well.
     */
    private val address = "00:11:22:33:44:55"
    /**
     * 12.345 m, 123.45° and -5.67° are displayed rounded as "12,35", "123,4" and "-5,7".
     */
    private val shot = Shot(length = 12.345, azimuth = 123.45, clino = -5.67, roll = 90.0)

    @Before
    fun grantBluetooth() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    }

    @After
    fun tearDown() {
        // Links are closed before DeviceStandIn is reset.
        disconnectAllFieldDevices()
        FieldDeviceSessionStatus.clearError()
        DeviceStandIn.reset()
    }

    private fun text(id: Int, vararg args: Any) = rule.activity.getString(id, *args)

    /** Waits for a condition while the main looper runs what the app posted to it (results, toasts). */
    private fun until(timeoutMs: Long = 5_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            Thread.sleep(50)
            rule.waitForIdle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
        }
    }

    /**
     * useUnmergedTree finds text that sits inside merged nodes such as buttons.
     */
    private fun waitText(value: String, timeoutMs: Long = 15_000) = until(timeoutMs) {
        rule.onAllNodes(hasText(value), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Overflow menu → device link page. */
    private fun openDeviceLink() {
        rule.waitUntil(10_000) {
            rule.onAllNodesWithContentDescription(text(R.string.menu_overflow)).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithContentDescription(text(R.string.menu_overflow)).performClick()
        rule.onNodeWithText(text(R.string.menu_device_link)).performClick()
        rule.waitUntil(10_000) {
            rule.onAllNodesWithContentDescription(text(R.string.device_link_swipe_hint)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /** The device is in range, chosen and saved for its kind (what J1 and J3 leave behind). */
    private fun deviceSaved(kind: SurveyFieldDeviceKind, name: String) = runBlocking {
        // Puts the device in range, selects its kind and stores its address, without going through
        // the scan.
        DeviceStandIn.inRange(app, kind, name, address)
        app.setSurveyFieldDeviceKind(kind)
        app.setSavedFieldDeviceAddress(kind, address)
    }

    /**
     * Relies on the radio buttons being laid out in displayOrder, so the kind's index in that list
     * picks its button.
     */
    private fun radio(kind: SurveyFieldDeviceKind) =
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[SurveyFieldDeviceKind.displayOrder().indexOf(kind)]

    /** Scrolls the device page until a node shows this text (it may still be on its way). */
    private fun scrollTo(value: String, timeoutMs: Long = 15_000) = until(timeoutMs) {
        // performScrollToNode throws while the target node is not there yet; runCatching turns
        // each throw into another pass of until.
        runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(value) or hasContentDescription(value)) }.isSuccess
    }

    private fun tapOnPage(value: String) {
        scrollTo(value)
        // When several nodes match, the first one is clicked.
        rule.onAllNodes(hasText(value) or hasContentDescription(value))[0].performClick()
    }

    private fun measureButton() = text(R.string.stations_disto_ble_cd)

    @Test
    fun j1PicksTheKindFromTheListAndTheArrows() {
        openDeviceLink()
        radio(SAP_5).performClick()
        until { runBlocking { app.surveyFieldDeviceKindFlow().first() } == SAP_5 }
        radio(SAP_5).assertIsSelected()
        // The right arrow steps to the next kind of the list, and wraps past the last one.
        rule.onAllNodesWithContentDescription(text(R.string.device_link_swipe_hint))[1].performClick()
        // After SAP_5, one step goes to SAP_6 and the next goes to NONE.
        until { runBlocking { app.surveyFieldDeviceKindFlow().first() } == SAP_6 }
        rule.onAllNodesWithContentDescription(text(R.string.device_link_swipe_hint))[1].performClick()
        until { runBlocking { app.surveyFieldDeviceKindFlow().first() } == SurveyFieldDeviceKind.NONE }
        scrollTo(text(R.string.device_link_status_none))
    }

    @Test
    fun j2ScanListsTheDevicesOfTheKind() {
        DeviceStandIn.inRange(app, SAP_6, "SAP6_0042", "00:11:22:33:44:66")
        DeviceStandIn.inRange(app, SAP_5, "SAP5_0017", address)
        openDeviceLink()
        radio(SAP_5).performClick()
        tapOnPage(text(R.string.device_link_scan))
        // The scan gets 30 s before its result has to show.
        scrollTo("SAP5_0017", timeoutMs = 30_000)
        scrollTo(address)
        scrollTo(text(R.string.device_link_scan))
        // The SAP_6 device is in range, but the scan for SAP_5 must not list it.
        rule.onNodeWithText("SAP6_0042").assertDoesNotExist()
    }

    @Test
    fun j3UsesAFoundDeviceAndSavesItsAddress() {
        DeviceStandIn.inRange(app, DISTO_X310_A3_SPP, "DistoX-3021", address)
        openDeviceLink()
        radio(DISTO_X310_A3_SPP).performClick()
        tapOnPage(text(R.string.device_link_scan))
        scrollTo("DistoX-3021", timeoutMs = 30_000)
        tapOnPage(text(R.string.device_link_use_device))
        scrollTo(text(R.string.device_link_saved_device, "DistoX-3021", address))
        // Using the found device must also save its address for that kind.
        assertEquals(address, runBlocking { app.getSavedFieldDeviceAddress(DISTO_X310_A3_SPP) })
    }

    @Test
    fun j4ForgetsTheSavedDevice() {
        deviceSaved(SAP_5, "SAP5_0017")
        openDeviceLink()
        scrollTo(text(R.string.device_link_saved_device, address, address))
        tapOnPage(text(R.string.device_link_forget_device))
        scrollTo(text(R.string.device_link_saved_none))
        // Forgetting removes the stored address for the kind, not just the line on the page.
        assertNull(runBlocking { app.getSavedFieldDeviceAddress(SAP_5) })
    }

    @Test
    fun j5TestsTheConnectionWithItsTrace() {
        deviceSaved(DISTO_X310_A3_SPP, "DistoX-3021")
        openDeviceLink()
        scrollTo(text(R.string.device_link_saved_device, address, address))
        tapOnPage(text(R.string.device_link_connect_bt))
        // The trace shows preparation, then connecting, then connected, each awaited in turn.
        scrollTo(text(R.string.device_link_prepare_ok))
        scrollTo(text(R.string.device_link_trace_connecting))
        scrollTo(text(R.string.device_link_connected_ble))
        assertTrue(MeasurementGateway.isSessionReady(app, DISTO_X310_A3_SPP))
    }

    @Test
    fun j6MeasuresFromTheDevicePage() {
        deviceSaved(SAP_5, "SAP5_0017")
        // The shot is queued before the page opens, so the first measurement receives it.
        DeviceStandIn.measure(shot)
        openDeviceLink()
        tapOnPage(measureButton())
        // The page is not scrolled while the button waits: scrolled away, the button would drop its measurement.
        until(20_000) { "SAP_5 ack ok" in DeviceStandIn.events && rule.onAllNodesWithContentDescription(measureButton()).fetchSemanticsNodes().isNotEmpty() }
        // Length to the cm, angles to a tenth, with a decimal comma (the stand-in sends 12.345 m, 123.45°, -5.67°).
        scrollTo(text(R.string.device_link_trace_measurement, "12,35", "123,4", "-5,7"))
    }

    @Test
    fun j7MeasuresIntoTheShotFormSingleAndAveraged() {
        deviceSaved(SAP_5, "SAP5_0017")
        runBlocking { app.setSurveyAverageRepeatedShots(false) }
        DeviceStandIn.measure(Shot(10.0, 359.0, 1.0, 0.0))
        until(10_000) { rule.onAllNodesWithContentDescription(text(R.string.cd_open_drawer)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(text(R.string.cd_open_drawer)).performClick()
        rule.onNode(isSelectable() and hasText(text(R.string.drawer_stations))).performClick()
        until(10_000) { rule.onAllNodesWithContentDescription(text(R.string.stations_fab_terrain_cd)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(text(R.string.stations_fab_terrain_cd)).performClick()
        // The texts of all editable fields in screen order; the first three are azimuth, length
        // and clino.
        fun fields() = rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().map { it.config[SemanticsProperties.EditableText].text }
        rule.onNodeWithContentDescription(measureButton()).performClick()
        // Azimuth and clino are shown to one decimal, length to two, with a decimal comma.
        until(20_000) { fields().take(3) == listOf("359,0", "10,00", "1,0") }
        // B5 on: three shots (the device still aims at the first), the azimuth averaged around north: 0.17°.
        runBlocking { app.setSurveyAverageRepeatedShots(true) }
        DeviceStandIn.measure(Shot(10.02, 1.0, 1.5, 0.0))
        DeviceStandIn.measure(Shot(10.04, 0.5, 2.0, 0.0))
        rule.onNodeWithContentDescription(measureButton()).performClick()
        // The means of 10.0, 10.02 and 10.04 m give 10,02, and those of 1.0, 1.5 and 2.0° give
        // 1,5. Azimuths 359, 1 and 0.5 taken as -1, 1 and 0.5 average 0.17, shown as 0,2.
        until(30_000) { fields().take(3) == listOf("0,2", "10,02", "1,5") }
        // Saved from station 0 to a new station.
        rule.onAllNodes(hasText("0") and hasClickAction())[0].performClick()
        rule.onNodeWithText(text(R.string.stations_shot_mode_new)).performClick()
        rule.onNode(hasSetTextAction() and hasText(text(R.string.stations_shot_new_code))).performTextReplacement("J7")
        // Taps Next up to four times, but only while that button is present, so modes with fewer
        // pages still reach Save.
        repeat(4) { rule.onAllNodesWithText(text(R.string.stations_disto_next)).fetchSemanticsNodes().size.takeIf { it > 0 }?.let { rule.onNodeWithText(text(R.string.stations_disto_next)).performScrollTo().performClick() } }
        rule.onNodeWithText(text(R.string.stations_shot_save)).performScrollTo().performClick()
        // An empty first field shows that the form was cleared, which happens only after a
        // successful save.
        until(10_000) { fields().firstOrNull() == "" }
        rule.onNodeWithText(text(R.string.project_cancel)).performScrollTo().performClick()
        // After the dialog closes, the new station J7 must appear on the stations screen.
        until(10_000) { rule.onAllNodesWithText("J7", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun j8CalibrationCheckTakesSixShotsToALevel() {
        deviceSaved(DISTO_X_BLE, "DistoX-2211")
        // Three positions, each shot then flipped 180° on its axis; one azimuth is 0.6° off.
        listOf(0.0, 180.0, 90.0, 270.0, 180.0, 0.0).forEachIndexed { i, roll ->
            DeviceStandIn.measure(Shot(10.0, if (i == 3) 45.6 else 45.0, 2.0, roll))
        }
        openDeviceLink()
        tapOnPage(text(R.string.device_link_open_calib_check))
        // While the link is prepared (to a device out of reach, until it fails) the button waits: no second capture.
        runBlocking { app.setSavedFieldDeviceAddress(DISTO_X_BLE, "00:11:22:33:44:66") }
        rule.onNodeWithText(text(R.string.calib_check_capture_shot)).performScrollTo().performClick()
        // While it waits, the capture button's label changes and the button is disabled.
        rule.onNodeWithText(text(R.string.calib_check_waiting_shot)).assertIsNotEnabled()
        // Once the link to the unreachable address fails, the capture label returns and capture is
        // possible again.
        waitText(text(R.string.calib_check_capture_shot))
        // Restores the reachable address so the six real captures succeed.
        runBlocking { app.setSavedFieldDeviceAddress(DISTO_X_BLE, address) }
        val rolls = listOf("0,0", "180,0", "90,0", "270,0", "180,0", "0,0")
        for (step in 1..6) {
            waitText(text(R.string.calib_check_step_title, step, 6))
            rule.onNodeWithText(text(R.string.calib_check_capture_shot)).performScrollTo().performClick()
            // Each sample line repeats the queued shot, with azimuth 45,6 only at step 4.
            waitText(text(R.string.calib_check_sample_line, step, "10,00", if (step == 4) "45,6" else "45,0", "2,0", rolls[step - 1]))
        }
        // A 0.6° azimuth gap falls between 0.5 (good) and 0.7 (yellow) in the limit test below,
        // and here it lands yellow.
        waitText(text(R.string.calib_check_level_yellow_title))
        rule.onNodeWithText(text(R.string.calib_check_level_yellow_body)).assertExists()
        rule.onNodeWithText(text(R.string.calib_check_result_max_angular, "0,6")).assertExists()
        rule.onNodeWithText(text(R.string.calib_check_restart)).performScrollTo().performClick()
        // Restart returns to step 1 of 6 and clears the previous result.
        waitText(text(R.string.calib_check_step_title, 1, 6))
        rule.onNodeWithText(text(R.string.calib_check_level_yellow_title)).assertDoesNotExist()
    }

    @Test
    fun j9PublishesTheDeviceLogAndShowsItsPaths() {
        // FreshApp is built here without media, so the media provider is registered in the test
        // itself.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        runBlocking { app.setSurveyFieldDeviceKind(SurveyFieldDeviceKind.NONE) }
        openDeviceLink()
        // With no device kind, the connection test writes its answer to the trace and the log.
        tapOnPage(text(R.string.device_link_connect_bt))
        // With kind NONE, the connection test ends in the not-connected trace line.
        scrollTo(text(R.string.device_link_trace_non_connected))
        tapOnPage(text(R.string.device_link_log_publish))
        scrollTo(text(R.string.device_link_log_path_private, com.example.dalnetec.util.AppFileLog.privateLogPath(app)))
        scrollTo(text(R.string.device_link_log_path_public, "Documents/DalneTec/_logs/journal_dalnetec.txt"))
        // The toast is posted later, so the test waits for one to exist before reading its text.
        until { ShadowToast.getLatestToast() != null }
        assertEquals(text(R.string.device_link_log_publish_ok, "Documents/DalneTec/_logs/journal_dalnetec.txt"), ShadowToast.getTextOfLatestToast())
        // Uses the media.root property when set, otherwise filesDir/media.
        val media = File(System.getProperty("media.root") ?: File(app.filesDir, "media").path)
        assertTrue(File(media, "Documents/DalneTec/_logs/journal_dalnetec.txt").isFile)
    }

    @Test
    fun j10MeasureWithNoDeviceShowsTheErrorAndStopDropsTheLink() {
        DeviceStandIn.inRange(app, SAP_5, "SAP5_0017", address)
        runBlocking { app.setSurveyFieldDeviceKind(SAP_5); app.clearSavedFieldDeviceAddress(SAP_5) }
        openDeviceLink()
        tapOnPage(measureButton())
        // With no saved address, measuring shows this error both on the page and as a toast.
        val message = text(R.string.field_device_err_no_device_selected)
        scrollTo(message)
        until { ShadowToast.getTextOfLatestToast() == message }
        // A link open when the activity stops is closed.
        runBlocking { assertNull(MeasurementGateway.connectToDevice(app, SAP_5, address)) }
        assertTrue(MeasurementGateway.isSessionReady(app, SAP_5))
        // Moving to CREATED stops the activity.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(MeasurementGateway.isSessionReady(app, SAP_5))
    }

    @Test
    fun calibrationLevelsFollowTheAngularAndLengthLimits() {
        // Builds six samples with rolls 0, 180, 90, 270, 180 and roll5. Only the fourth sample's
        // azimuth, the fifth sample's length and the last roll vary.
        fun six(az3: Double = 45.0, roll5: Double = 0.0, len4: Double = 10.0, az: Double = 45.0) = listOf(0.0, 180.0, 90.0, 270.0, 180.0, roll5)
            .mapIndexed { i, roll -> Sample(i, if (i == 3) az3 else az, 2.0, roll, if (i == 4) len4 else 10.0) }
        val check = DistoCalibrationQuickCheck
        // Fourth-sample gaps of 0.5, 0.7, 1.0 and 1.1° map to GOOD, YELLOW, ORANGE and ALERT.
        assertEquals(CalibCheckLevel.GOOD, check.analyze(six(az3 = 45.5))!!.level) // 0.5° is still good
        assertEquals(CalibCheckLevel.YELLOW, check.analyze(six(az3 = 45.7))!!.level)
        assertEquals(CalibCheckLevel.ORANGE, check.analyze(six(az3 = 46.0))!!.level)
        assertEquals(CalibCheckLevel.ALERT, check.analyze(six(az3 = 46.1))!!.level)
        // Azimuths compare across north; a flip that misses 180° by 0.8° counts like an angle off.
        assertEquals(CalibCheckLevel.GOOD, check.analyze(six(az = 359.8, az3 = 0.2))!!.level)
        // The last roll should differ from the fifth one (180) by 180. A roll of 0.8 misses that
        // by 0.8°.
        assertEquals(0.8, check.analyze(six(roll5 = 0.8))!!.maxVertexFlipDeviationDeg, 1e-9)
        // Lengths more than 0.15 m apart raise the level by one step and warn.
        val far = check.analyze(six(len4 = 10.2))!!
        assertEquals(CalibCheckLevel.YELLOW, far.level)
        assertFalse(far.distanceOk)
        // Fewer than six samples give no result.
        assertNull(check.analyze(six().take(5)))
    }

    @Test
    fun averagingTakesTheCircularMeanAndFlagsTheSpread() {
        fun leg(az: Double, cl: Double = 1.0, len: Double = 5.0) = DistoXLegPacket(0, az, cl, 0.0, len)
        val across = DistoLegAveraging.average(listOf(leg(359.0), leg(1.0), leg(0.0)))!!
        // The mean is folded into -180..180, so a result near 360 compares equal to 0.
        assertEquals(0.0, (across.azimuthDeg + 180) % 360 - 180, 1e-9)
        // The spread runs from 359 to 1 across north, which is 2°.
        assertEquals(2.0, across.azimuthSpreadDeg, 1e-9)
        assertFalse(across.withinTolerance) // 2° > 1.5°
        val close = DistoLegAveraging.average(listOf(leg(10.0, 1.0, 5.0), leg(11.0, 2.0, 5.04), leg(10.5, 2.5, 5.02)))!!
        // The mean of 10, 11 and 10.5 is 10.5. Lengths 5.0, 5.04 and 5.02 average 5.02, and clinos
        // 1, 2 and 2.5 average 5.5/3 = 11/6.
        assertEquals(10.5, close.azimuthDeg, 1e-6)
        assertEquals(5.02, close.lengthM, 1e-9)
        assertEquals(11.0 / 6, close.clinoDeg, 1e-9)
        assertTrue(close.withinTolerance)
        // Lengths 0.06 m apart fall outside tolerance, while the 0.04 m spread above stayed within
        // it.
        assertFalse(DistoLegAveraging.average(listOf(leg(10.0, len = 5.0), leg(10.0, len = 5.06)))!!.withinTolerance)
        // An empty list gives null, not a zero leg.
        assertNull(DistoLegAveraging.average(emptyList()))
    }
}
