/*
 * Drives the app's navigation shell under Robolectric by launching MainActivity inside a FreshApp
 * rule, then checks the top bar, drawer, overflow menu and the screens they lead to. Each test
 * first calls demoName, which blocks until the project repository holds exactly one project with a
 * current id and the overflow button is composed. The helpers resolve every label through string
 * resources, so the checks follow the app's own texts. Each navigation helper clicks and then
 * waits for idle, so the next assertion sees the settled screen. The tests reach app state only
 * through AppContainer's project repository and the running activity.
 */
package com.example.dalnetec.shell

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.example.dalnetec.MainActivity
import com.example.dalnetec.R
import com.example.dalnetec.FreshApp
import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.util.AppFileLog
import com.example.dalnetec.util.CRASH_LOG_FILE_NAME
import com.example.dalnetec.util.StartupCrashLog
import com.example.dalnetec.data.db.WorkPaths
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The shell jobs A2–A11 and C6, from the app's start: top bar, drawer, overflow menu and the information screens. */
@RunWith(RobolectricTestRunner::class)
class ShellJobsTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * FreshApp is the outer rule, so its setup runs before the compose rule starts MainActivity,
     * and its teardown runs after the activity is gone.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(FreshApp()).around(rule)

    /**
     * Formats the resource with args through the running activity, so every expected text matches
     * what the app shows under the current resources.
     */
    private fun text(id: Int, vararg args: Any) = rule.activity.getString(id, *args)
    /**
     * A getter rather than a stored value, so each access reads AppContainer's repository at that
     * moment.
     */
    private val repo get() = AppContainer.projectRepository

    /** Waits for the shell with the seeded demo project (current) and returns its name. */
    private fun demoName(): String {
        // runCatching turns an exception from a repository that is not ready into false, so
        // polling continues; both the one-project state and the overflow button must appear within
        // 10 s.
        rule.waitUntil(10_000) {
            runCatching { repo.currentProjectId.value != null && repo.projects.value.size == 1 }.getOrDefault(false) &&
                rule.onAllNodesWithContentDescription(text(R.string.menu_overflow)).fetchSemanticsNodes().isNotEmpty()
        }
        // single() fails the test if more than one project exists by now.
        return repo.projects.value.single().name
    }

    /** The top bar's title, with the project line (or the no-project line) beside it. */
    private fun assertTopBar(titleId: Int, subtitle: String) =
        rule.onNode(hasText(text(titleId)) and hasAnySibling(hasText(subtitle))).assertExists()

    /**
     * Restricting the match to nodes under a popup keeps an overflow entry apart from any
     * same-text node elsewhere on screen.
     */
    private fun menuItem(id: Int) = hasText(text(id)) and hasAnyAncestor(isPopup())
    /**
     * A drawer entry must be clickable and sit beside the field-section heading; the sibling
     * condition keeps it apart from a top-bar title with the same text.
     */
    private fun drawerItem(id: Int) = hasText(text(id)) and hasClickAction() and hasAnySibling(hasText(text(R.string.drawer_section_field)))

    private fun openOverflow(id: Int) {
        rule.onNodeWithContentDescription(text(R.string.menu_overflow)).performClick()
        // The scroll is there because entries low in the menu can lie outside the popup's visible
        // area.
        rule.onNode(menuItem(id)).performScrollTo().performClick()
        // The wait lets navigation settle, so the next top-bar check sees the new screen rather
        // than the old one.
        rule.waitForIdle()
    }

    private fun openSection(id: Int) {
        rule.onNodeWithContentDescription(text(R.string.cd_open_drawer)).performClick()
        rule.onNode(drawerItem(id)).performClick()
        rule.waitForIdle()
    }

    /**
     * Uses the top bar's back arrow, found by content description; the overflow test shows it
     * exists only off the field sections.
     */
    private fun back() = rule.onNodeWithContentDescription(text(R.string.cd_back)).performClick()
    /**
     * Scrolls the scrollable container until a node with the text is reached; onNode fails if more
     * than one node offers a scroll-to-node action.
     */
    private fun scrollTo(value: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(value))

    @Test
    fun a2a4OverflowEntriesOpenTheirScreensUnderTheirTitles() {
        // At start the home title and project line are shown, with the drawer button present and
        // no back arrow.
        val project = demoName()
        assertTopBar(R.string.screen_home_title, project)
        rule.onNodeWithContentDescription(text(R.string.cd_open_drawer)).assertExists()
        rule.onNodeWithContentDescription(text(R.string.cd_back)).assertDoesNotExist()
        val entries = listOf(
            R.string.menu_projects to R.string.screen_projects_title,
            R.string.menu_import_export to R.string.screen_import_export_title,
            R.string.menu_device_link to R.string.screen_device_link_title,
            R.string.menu_maintenance to R.string.screen_maintenance_title,
            R.string.menu_settings to R.string.screen_settings_title,
            R.string.menu_help to R.string.screen_help_title,
            R.string.menu_sync to R.string.screen_sync_title,
            R.string.menu_licenses to R.string.screen_licenses_title,
            R.string.menu_about to R.string.screen_about_title,
        )
        // Each round trip starts and ends on home, so every entry is opened from the same screen.
        for ((label, title) in entries) {
            openOverflow(label)
            assertTopBar(title, project)
            // Off the field sections: a back arrow, no drawer and no overflow menu.
            rule.onNodeWithContentDescription(text(R.string.cd_open_drawer)).assertDoesNotExist()
            rule.onNodeWithContentDescription(text(R.string.menu_overflow)).assertDoesNotExist()
            // Back must return to home, which the next line checks before the next entry is tried.
            back()
            assertTopBar(R.string.screen_home_title, project)
        }
    }

    @Test
    fun a3DrawerOpensTheSixSectionsMarkedAndEachSitsOnHome() {
        val project = demoName()
        val sections = listOf(
            R.string.drawer_map to R.string.screen_map_title,
            R.string.drawer_plan_sketch to R.string.screen_plan_sketch_title,
            R.string.drawer_points to R.string.screen_points_title,
            R.string.drawer_stations to R.string.screen_stations_title,
            R.string.drawer_files to R.string.screen_files_title,
            R.string.drawer_home to R.string.screen_home_title,
        )
        for ((label, title) in sections) {
            openSection(label)
            assertTopBar(title, project)
            // For each opened section, only its own drawer entry reports selected; the other five
            // report not selected.
            sections.forEach { (other, _) ->
                rule.onNode(drawerItem(other)).let { if (other == label) it.assertIsSelected() else it.assertIsNotSelected() }
            }
        }
        // Map, Map again, then Points: back goes straight home (one entry per section, above Home).
        openSection(R.string.drawer_map)
        // Selecting the section already shown is part of the sequence, so a repeated selection is
        // covered by the back check below.
        openSection(R.string.drawer_map)
        openSection(R.string.drawer_points)
        // Field sections have no back arrow, so system back is sent through the activity's
        // dispatcher, on the UI thread.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        assertTopBar(R.string.screen_home_title, project)
    }

    @Test
    fun a5SendLogsAttachesTheLogAndTheCrashFileOrSaysThereIsNone() {
        demoName()
        val app = rule.activity.application
        // Opens the send-logs entry and returns the next activity Robolectric recorded as started,
        // or null when nothing was started.
        fun send(): Intent? {
            openOverflow(R.string.menu_debug_send_logs)
            return shadowOf(rule.activity).nextStartedActivity
        }
        // Checks the chooser and the subject and read-grant flag of the intent it wraps, then
        // returns the stream URIs: the single extra for ACTION_SEND, the array list for any other
        // action.
        fun streams(chooser: Intent): List<Uri> {
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(text(R.string.debug_logs_subject), inner.getStringExtra(Intent.EXTRA_SUBJECT))
            assertTrue(inner.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            return if (inner.action == Intent.ACTION_SEND) listOf(inner.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!)
            else inner.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        }
        // The journal alone.
        val only = streams(send()!!)
        // The URI is compared as a string, so the provider authority built from the package name,
        // the files/_logs path and the file name are all checked at once.
        assertEquals(listOf("content://${app.packageName}.fileprovider/files/_logs/${AppFileLog.LOG_FILE_NAME}"), only.map { it.toString() })
        // With a crash recorded: the journal and the crash file.
        StartupCrashLog.write(app, IllegalStateException("test"), "test")
        val both = streams(send()!!)
        assertEquals(2, both.size)
        // Only the second URI's name suffix is checked, so the directory the crash file lands in
        // does not matter.
        assertTrue(both[1].toString(), both[1].toString().endsWith(CRASH_LOG_FILE_NAME))
        // Nothing to send: the "no file" message and no chooser.
        AppFileLog.logFile(app).delete()
        // The crash file is deleted from the work directory, its _logs folder, filesDir and
        // filesDir/_logs, so no location can still hold one.
        listOf(File(WorkPaths.workDirectory(app), "_logs"), WorkPaths.workDirectory(app), File(app.filesDir, "_logs"), app.filesDir)
            .forEach { File(it, CRASH_LOG_FILE_NAME).delete() }
        // No activity may start when there is nothing to send; the toast below carries the no-file
        // message instead.
        assertEquals(null, send())
        assertEquals(text(R.string.debug_logs_no_file), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun a6HomeShowsVersionProjectFeaturesAndOpensHelp() {
        val project = demoName()
        // Each text is scrolled to before the existence check, since content below the visible
        // area may not be reached otherwise; the welcome line and active-project line are
        // formatted with the version "1.0" and the project name.
        listOf(
            text(R.string.home_welcome_title_line1), text(R.string.home_welcome_title_line2, "1.0"),
            text(R.string.home_welcome_subtitle), text(R.string.home_project_section_title),
            text(R.string.home_active_project, project), text(R.string.home_features_title), text(R.string.home_features_body),
            text(R.string.home_help_section_title), text(R.string.home_help_section_body),
        ).forEach { scrollTo(it); rule.onNode(hasText(it)).assertExists() }
        // The help button is scrolled into view, and hasClickAction narrows the match to the
        // clickable node carrying that text.
        scrollTo(text(R.string.home_btn_help))
        rule.onNode(hasText(text(R.string.home_btn_help)) and hasClickAction()).performClick()
        rule.waitForIdle()
        assertTopBar(R.string.screen_help_title, project)
    }

    @Test
    fun a7a8a9a10HelpAboutLicencesAndSyncShowTheirTexts() {
        val project = demoName()
        openOverflow(R.string.menu_help)
        // The intro and table-of-contents hint, followed by one paragraph per topic, each scrolled
        // to and checked in list order.
        val help = listOf(R.string.help_intro, R.string.help_toc_hint) + listOf(
            R.string.help_p_workflow, R.string.help_p_navigation, R.string.help_p_projects, R.string.help_p_stations,
            R.string.help_p_points, R.string.help_p_map, R.string.help_p_plan_sketch, R.string.help_p_profile,
            R.string.help_p_device, R.string.help_p_field_tips, R.string.help_p_files, R.string.help_p_import_export,
            R.string.help_p_maintenance, R.string.help_p_settings, R.string.help_p_troubleshoot, R.string.help_p_speleotopo,
            R.string.help_p_author,
        )
        help.forEach { scrollTo(text(it)); rule.onNodeWithText(text(it)).assertExists() }
        back()
        // Formatted once with the version and reused, because the licences footer is checked with
        // this same text as its argument.
        val copyright = text(R.string.about_copyright, "1.0")
        openOverflow(R.string.menu_about)
        // performScrollTo fails when no node has the text, so it also serves as the existence
        // check.
        listOf(text(R.string.about_description), text(R.string.about_speleotopo_chain), copyright)
            .forEach { rule.onNodeWithText(it).performScrollTo() }
        back()
        openOverflow(R.string.menu_licenses)
        (listOf(R.string.licenses_intro, R.string.lic_line_kotlin, R.string.lic_line_compose, R.string.lic_line_material,
            R.string.lic_line_navigation, R.string.lic_line_coroutines, R.string.lic_line_osmdroid, R.string.lic_line_androidx)
            .map { text(it) } + text(R.string.licenses_footer, copyright))
            .forEach { rule.onNodeWithText(it).performScrollTo() }
        back()
        openOverflow(R.string.menu_sync)
        rule.onNodeWithText(text(R.string.sync_intro)).assertExists()
        // The sync screen's backup button must lead to the maintenance screen, still under the
        // same project line.
        rule.onNodeWithText(text(R.string.sync_btn_open_backup)).performScrollTo().performClick()
        rule.waitForIdle()
        assertTopBar(R.string.screen_maintenance_title, project)
    }

    @Test
    fun a11FilesHubOpensMaintenanceImportExportAndProjects() {
        val project = demoName()
        // The checks in this test start on the files hub, opened from the drawer.
        openSection(R.string.drawer_files)
        listOf(
            R.string.files_btn_maintenance to R.string.screen_maintenance_title,
            R.string.files_btn_import_export to R.string.screen_import_export_title,
            R.string.files_btn_projects to R.string.screen_projects_title,
        ).forEach { (button, title) ->
            rule.onNode(hasText(text(button)) and hasClickAction()).performScrollTo().performClick()
            rule.waitForIdle()
            assertTopBar(title, project)
            // Back must return to the files hub rather than home, so every button is tried from
            // the hub.
            back()
            assertTopBar(R.string.screen_files_title, project)
        }
    }

    @Test
    fun c6DetachIsOfferedOnlyWithAProjectAndLeavesTheFieldScreensWithout() {
        demoName()
        rule.onNodeWithContentDescription(text(R.string.menu_overflow)).performClick()
        // The detach entry is enabled while a project is current; clicking it starts the detach.
        rule.onNode(menuItem(R.string.menu_detach_project)).assertIsEnabled().performClick()
        // Detaching clears the current id asynchronously, hence the wait.
        rule.waitUntil(10_000) { repo.currentProjectId.value == null }
        val none = text(R.string.topbar_subtitle_no_project)
        // Without a project, the top bar shows the no-project line in place of a project name.
        assertTopBar(R.string.screen_home_title, none)
        // scrollTo fails if the home screen lacks the no-project hint.
        scrollTo(text(R.string.home_no_project_hint))
        listOf(
            R.string.drawer_map to R.string.map_no_project_message,
            R.string.drawer_plan_sketch to R.string.plan_sketch_no_project,
            R.string.drawer_points to R.string.points_no_project_message,
            R.string.drawer_stations to R.string.stations_no_project_message,
        ).forEach { (section, message) ->
            openSection(section)
            // Each field section shows its own no-project message.
            rule.onNodeWithText(text(message)).assertExists()
        }
        rule.onNodeWithContentDescription(text(R.string.menu_overflow)).performClick()
        // With no current project the detach entry stays in the menu but is disabled.
        rule.onNode(menuItem(R.string.menu_detach_project)).assertIsNotEnabled()
        // Detaching keeps the project stored: exactly one still exists.
        assertNotNull(repo.projects.value.singleOrNull())
    }
}
