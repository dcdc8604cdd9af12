/*
 * Drives the settings screen from the overflow menu and checks that each setting is stored and
 * honoured where it is read. Language is checked with an activity restart, display mode with theme
 * pixels, survey entry mode on the stations screen, device kind with the device link screen, and
 * the averaging switch across recreation. Each test waits for the shell through started(), acts on
 * the screen, polls the stored flow or in-memory preference with waitUntil, and then checks the UI
 * that reads it. The FreshApp subclass restores French in storage and in the applied locale.
 */
package com.example.dalnetec.settings

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.dalnetec.MainActivity
import com.example.dalnetec.R
import com.example.dalnetec.FreshApp
import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.data.AppLanguage
import com.example.dalnetec.data.AppLanguageReader
import com.example.dalnetec.data.AppLanguageStorage
import com.example.dalnetec.data.DisplayMode
import com.example.dalnetec.data.SurveyEntryMode
import com.example.dalnetec.data.SurveyFieldDeviceKind
import com.example.dalnetec.data.setSurveyFieldDeviceKind
import com.example.dalnetec.data.surveyAverageRepeatedShotsFlow
import com.example.dalnetec.data.surveyEntryModeFlow
import com.example.dalnetec.util.AppLocaleApplier
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The settings jobs B1–B5, from the app's start through the overflow menu, and what reads each value. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * The application context stays the same while b1 and b5 recreate the activity, so storage
     * reads and textIn keep working across those restarts.
     */
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val rule = createAndroidComposeRule<MainActivity>()

    /** The language applied outlives a test (one per process): back to French after each. */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : FreshApp() {
        // Writes French to storage and applies it, so the next test starts French both in storage
        // and on screen.
        override fun after() {
            AppLanguageStorage.writeFast(app, AppLanguage.FRENCH)
            AppLocaleApplier.apply(app, AppLanguage.FRENCH)
        }
    }).around(rule)

    /**
     * rule.activity is the current activity, so after a restart this resolves in the new language.
     */
    private fun text(id: Int, vararg args: Any) = rule.activity.getString(id, *args)
    /**
     * Resolves a string in the given language through a configuration copy, regardless of the
     * locale currently applied.
     */
    private fun textIn(tag: String, id: Int) = app.createConfigurationContext(
        Configuration(app.resources.configuration).apply { setLocale(Locale.forLanguageTag(tag)) }
    ).getString(id)

    /**
     * The title must have a sibling showing the project's name. single() fails unless exactly one
     * project exists.
     */
    private fun assertTopBar(titleId: Int) =
        rule.onNode(hasText(text(titleId)) and hasAnySibling(hasText(AppContainer.projectRepository.projects.value.single().name))).assertExists()

    /** The shell is up (the work database opened) with the seeded demo project current. */
    private fun started() = rule.waitUntil(10_000) {
        // runCatching covers the repository not being ready yet.
        runCatching { AppContainer.projectRepository.currentProjectId.value != null }.getOrDefault(false) &&
            rule.onAllNodesWithContentDescription(text(R.string.menu_overflow)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openSettings() {
        started()
        rule.onNodeWithContentDescription(text(R.string.menu_overflow)).performClick()
        // Restricting the match to the popup picks the menu entry and not any other node with the
        // same text.
        rule.onNode(hasText(text(R.string.menu_settings)) and hasAnyAncestor(isPopup())).performClick()
        rule.waitForIdle()
    }

    @Test
    fun b1LanguageIsStoredAndTheRestartedAppShowsIt() {
        openSettings()
        for ((language, tag) in listOf(AppLanguage.ENGLISH to "en", AppLanguage.SPANISH to "es", AppLanguage.FRENCH to "fr")) {
            // Kept so the test can check that applying the language created a new activity.
            val before = rule.activity
            val label = when (language) {
                AppLanguage.FRENCH -> R.string.settings_language_french
                AppLanguage.ENGLISH -> R.string.settings_language_english
                AppLanguage.SPANISH -> R.string.settings_language_spanish
            }
            rule.onNodeWithText(text(label)).performClick()
            rule.onNodeWithText(text(R.string.settings_language_apply_restart)).performScrollTo().performClick()
            rule.waitForIdle()
            // The stored value is read synchronously, and then the in-memory preference is
            // awaited.
            assertEquals(language, AppLanguageReader.readSync(app))
            rule.waitUntil(5_000) { AppContainer.interfacePreferences.appLanguage.value == language }
            // A new activity, back on the settings screen, in the chosen language.
            assertNotSame(before, rule.activity)
            // The intro appears in the chosen language once the new activity shows settings again.
            rule.waitUntil(5_000) { rule.onAllNodesWithText(textIn(tag, R.string.settings_intro)).fetchSemanticsNodes().isNotEmpty() }
            assertEquals(textIn(tag, R.string.settings_language_apply_restart), text(R.string.settings_language_apply_restart))
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun b2DisplayModeChangesTheTheme() {
        openSettings()
        fun screen(): Bitmap {
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // Draws the decor view into the bitmap on the UI thread.
            rule.runOnUiThread { view.draw(Canvas(bitmap)) }
            return bitmap
        }
        // Takes the pixel two pixels in from the bottom-left corner as the background colour.
        fun backgroundPixel(): Int = screen().let { it.getPixel(2, it.height - 2) }
        val light = backgroundPixel()
        // The modes are applied in this order, ending back on the default, which shades[2] relies
        // on.
        val shades = listOf(
            R.string.settings_display_energy to DisplayMode.ENERGY_SAVING,
            R.string.settings_display_dark to DisplayMode.DARK,
            R.string.settings_display_default to DisplayMode.DEFAULT,
        ).map { (label, mode) ->
            rule.onNodeWithText(text(label)).performScrollTo().performClick()
            rule.waitUntil(5_000) { AppContainer.interfacePreferences.displayMode.value == mode }
            rule.waitForIdle()
            backgroundPixel()
        }
        // A sum from 0 to 765 is enough to order the three backgrounds.
        fun luminance(c: Int) = Color.red(c) + Color.green(c) + Color.blue(c)
        // Energy saving is a grey dark theme, dark a near-black one; system (light here) comes back.
        assertTrue("${shades.map(Integer::toHexString)}", luminance(light) > luminance(shades[0]) && luminance(shades[0]) > luminance(shades[1]))
        // The default must reproduce the very first pixel, not just a light one.
        assertEquals(light, shades[2])
        // The titles: the brighter orange on the dark theme, the darker one on the light theme.
        for ((label, mode, orange) in listOf(
            Triple(R.string.settings_display_dark, DisplayMode.DARK, 0xFFFFB74D.toInt()),
            Triple(R.string.settings_display_default, DisplayMode.DEFAULT, 0xFFF57C00.toInt()),
        )) {
            rule.onNodeWithText(text(label)).performScrollTo().performClick()
            rule.waitUntil(5_000) { AppContainer.interfacePreferences.displayMode.value == mode }
            rule.waitForIdle()
            val shown = screen()
            // Any node with the title text may carry the colour, so each one's window bounds are
            // scanned.
            val titles = rule.onAllNodesWithText(text(R.string.screen_settings_title)).fetchSemanticsNodes().map { it.boundsInWindow }
            // Bounds are clipped to the bitmap. Any single pixel inside a title with exactly that
            // ARGB value passes.
            assertTrue(text(label), titles.any { r ->
                (r.left.toInt().coerceAtLeast(0) until r.right.toInt().coerceAtMost(shown.width)).any { x ->
                    (r.top.toInt().coerceAtLeast(0) until r.bottom.toInt().coerceAtMost(shown.height)).any { y -> shown.getPixel(x, y) == orange }
                }
            })
        }
    }

    @Test
    fun b3EntryModeIsFollowedByTheStationsScreenAndTheShotForm() {
        started()
        rule.onNodeWithContentDescription(text(R.string.cd_open_drawer)).performClick()
        // Picks the clickable Stations entry next to the field section header, so another node
        // with the same text is not matched.
        rule.onNode(hasText(text(R.string.drawer_stations)) and hasClickAction() and hasAnySibling(hasText(text(R.string.drawer_section_field)))).performClick()
        // The default entry mode is visual topo.
        rule.onNodeWithText(text(R.string.stations_entry_mode_current, text(R.string.stations_entry_mode_visual_topo))).assertExists()
        rule.onNodeWithText(text(R.string.stations_legbook_intro)).assertExists()
        openSettings()
        rule.onNodeWithText(text(R.string.settings_entry_pocketopo)).performScrollTo().performClick()
        // Waits for the stored mode, because the stations screen reads it from storage.
        rule.waitUntil(5_000) { runBlocking { app.surveyEntryModeFlow().first() } == SurveyEntryMode.POCKETOPO }
        rule.onNodeWithContentDescription(text(R.string.cd_back)).performClick()
        // Back on the stations screen, which reads the stored mode again (asynchronously).
        val pocketopo = text(R.string.stations_entry_mode_current, text(R.string.stations_entry_mode_pocketopo))
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(pocketopo)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(text(R.string.stations_legbook_intro_pocketopo)).assertExists()
        // The FAB opens the field entry form, whose subtitle must follow the PocketTopo mode too.
        rule.onNodeWithContentDescription(text(R.string.stations_fab_terrain_cd)).performClick()
        rule.onNodeWithText(text(R.string.stations_terrain_subtitle_pocketopo)).assertExists()
    }

    @Test
    fun b4ShowsTheDeviceKindInUseAndOpensTheDeviceLink() {
        // Stored before the screen opens, so settings must show this kind when it loads.
        runBlocking { app.setSurveyFieldDeviceKind(SurveyFieldDeviceKind.SAP_5) }
        openSettings()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text(R.string.device_kind_sap5))).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(text(R.string.settings_btn_device_link)).performScrollTo().performClick()
        rule.waitForIdle()
        // The device link screen's title bar shows alongside the project name.
        assertTopBar(R.string.screen_device_link_title)
    }

    @Test
    fun b5AveragingSwitchIsStoredAndKeptAcrossARestart() {
        openSettings()
        // The screen has a single toggleable node, and it starts off.
        rule.onNode(isToggleable()).performScrollTo().assertIsOff().performClick()
        // Waits until the stored value becomes true.
        rule.waitUntil(5_000) { runBlocking { app.surveyAverageRepeatedShotsFlow().first() } }
        // Recreating the activity forces the switch to be read back from storage.
        rule.activityRule.scenario.recreate()
        rule.waitUntil(5_000) { rule.onAllNodes(isToggleable() and isOn()).fetchSemanticsNodes().isNotEmpty() }
    }
}
