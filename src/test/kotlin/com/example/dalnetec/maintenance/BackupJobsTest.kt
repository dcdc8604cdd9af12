/*
 * Drives the maintenance screen's backup export and import buttons through MainActivity under
 * Robolectric, then checks what lands on disk and in the repositories. Each test first waits,
 * through demoWithSource, for the single seeded demo project to be current, and adds a point named
 * Source. It then opens the maintenance screen from the overflow menu. Exports are found by
 * walking the media directory of the FreshApp rule. Imports answer the ACTION_OPEN_DOCUMENT
 * request recorded by the Robolectric shadow with a file URI. The RuleChain puts FreshApp outside
 * the compose rule, so its setup runs before the activity starts and its teardown after it ends.
 */
package com.example.dalnetec.maintenance

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelStore
import com.example.dalnetec.MainActivity
import com.example.dalnetec.R
import com.example.dalnetec.FreshApp
import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.data.TopoVertex
import com.example.dalnetec.data.WorkBackup
import com.example.dalnetec.ui.map.MapViewModel
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The backup jobs G1–G6, from the maintenance screen (overflow menu) on the demo project seeded at first start. */
@RunWith(RobolectricTestRunner::class)
class BackupJobsTest {
    /**
     * Not annotated as a rule itself; JUnit applies it only through chain, inside fresh.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * export() walks the media directory exposed by this rule to find the files the app writes.
     */
    private val fresh = FreshApp(withMedia = true)
    private val media get() = fresh.media

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(fresh).around(rule)

    /**
     * Getters rather than stored values, so a use after an import reads whatever repository
     * AppContainer holds at that moment.
     */
    private val projects get() = AppContainer.projectRepository
    private val topo get() = AppContainer.topoRepository
    private fun text(id: Int, vararg args: Any) = rule.activity.getString(id, *args)
    /**
     * Blocks the test thread on the suspend lookup; it is null when the project has no entrance
     * point.
     */
    private fun entrance(project: String) = runBlocking { AppContainer.entranceReferenceRepository.getEntrancePointId(project) }
    private fun pointNames() = topo.points.value.map { it.name }

    /** Waits for [cond], else fails with the texts on screen. */
    private fun until(cond: () -> Boolean) = runCatching { rule.waitUntil(30_000) { runCatching(cond).getOrDefault(false) } }.onFailure {
        // A substring match on the empty text selects every node that has text, so a timeout
        // reports all visible texts; a condition that throws counts as false while waiting.
        val texts = rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().mapNotNull { it.config.getOrNull(SemanticsProperties.Text) }
        throw AssertionError("timed out; screen: $texts")
    }

    /**
     * Substring match, so a formatted message that carries more text after the expected part still
     * passes.
     */
    private fun waitForText(t: String) = until { rule.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** The demo project (current, alone) with a point "Source"; returns the project id. */
    private fun demoWithSource(): String {
        // Waits for exactly one project that is also the current one, and for the overflow button,
        // so the first-start seeding and the first screen are done before the point is added.
        until {
            projects.projects.value.size == 1 && projects.currentProjectId.value == projects.projects.value.single().id &&
                rule.onAllNodesWithContentDescription(text(R.string.menu_overflow)).fetchSemanticsNodes().isNotEmpty()
        }
        topo.addPoint("Source", 45.1, 5.2, 1020.0, null)
        // The points flow is scoped to the current project, so the demo must show only Source
        // before tests compare against it.
        until { pointNames() == listOf("Source") }
        // Non-null here, since the wait above required it to equal the single project's id.
        return projects.currentProjectId.value!!
    }

    private fun openMaintenance() {
        rule.onNodeWithContentDescription(text(R.string.menu_overflow)).performClick()
        rule.onNodeWithText(text(R.string.menu_maintenance)).performClick()
        // The export button's label serves as the sign that the maintenance screen is shown.
        waitForText(text(R.string.backup_export_db))
    }

    /**
     * Scrolls first, so buttons lower down the screen can still be clicked.
     */
    private fun tap(id: Int) = rule.onNodeWithText(text(id)).performScrollTo().performClick()

    /** Taps the import button [button], confirms, and answers the file chooser with [file]. */
    private fun import(button: Int, file: File) {
        tap(button)
        rule.onNodeWithText(text(R.string.maintenance_import_confirm_action)).performClick()
        // Idling lets the confirm action launch the document picker, so the shadow has recorded
        // the request before it is read.
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        // Takes the latest recorded request, and the assertion checks it is a document-open
        // intent.
        val started = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        // Delivers RESULT_OK with the file's URI as data on the UI thread, as the real activity
        // result would arrive.
        rule.runOnUiThread { shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
    }

    /** Exports with the button [button] and returns the file written under Documents/DalneTec/_sauvegardes. */
    private fun export(button: Int, okText: Int, prefix: String): File {
        tap(button)
        // The success message carries the folder and the name prefix; the rest of the file name
        // follows, hence the substring wait.
        waitForText(text(okText, "Documents/DalneTec/_sauvegardes/$prefix"))
        // single fails the test if no file or more than one file in that folder starts with the
        // prefix.
        return media.walkTopDown().single { it.isFile && it.name.startsWith(prefix) && it.parentFile!!.path.endsWith("Documents/DalneTec/_sauvegardes") }
    }

    /**
     * Opened read-write because copy() in the bad-database test also alters files through this;
     * use closes the database after the query.
     */
    private fun <T> readDb(file: File, query: (SQLiteDatabase) -> T): T =
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE).use(query)

    /**
     * Returns the first column of every row as strings, in query order.
     */
    private fun names(db: SQLiteDatabase, sql: String) = db.rawQuery(sql, null).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }

    private fun back() = rule.onNodeWithContentDescription(text(R.string.cd_back)).performClick()

    private fun openFromDrawer(item: Int) {
        rule.onNodeWithContentDescription(text(R.string.cd_open_drawer)).performClick()
        rule.onNodeWithText(text(item)).performClick()
        rule.waitForIdle()
    }

    /** The map's model, kept in the navigation's store while another drawer section shows. */
    private fun mapModel(): MapViewModel {
        // Finds the navigation's model in the activity's store by its simple class name, then
        // reads its private viewModelStores map by reflection.
        val nav = rule.activity.viewModelStore.let { s -> s.keys().map { s[it] } }.single { it?.javaClass?.simpleName == "NavControllerViewModel" }!!
        @Suppress("UNCHECKED_CAST")
        val stores = nav.javaClass.getDeclaredField("viewModelStores").apply { isAccessible = true }.get(nav) as Map<String, ViewModelStore>
        // Searches every per-destination store and requires exactly one MapViewModel.
        return stores.values.flatMap { s -> s.keys().map { s[it] } }.filterIsInstance<MapViewModel>().single()
    }

    @Test
    fun g1ExportsACopyOfTheWorkDatabase() {
        demoWithSource()
        openMaintenance()
        val file = export(R.string.backup_export_db, R.string.backup_export_ok_path, "dalnetec_travail_")
        // The work database export keeps a .db name and can be opened directly as SQLite.
        assertTrue(file.name.endsWith(".db"))
        assertEquals(listOf("Source"), readDb(file) { names(it, "SELECT name FROM topo_points") })
    }

    @Test
    fun g2ExportsThePackOfDatabaseAndSession() {
        val demo = demoWithSource()
        openMaintenance()
        val file = export(R.string.backup_export_pack, R.string.backup_export_pack_ok_path, "dalnetec_pack_")
        ZipFile(file).use { zip ->
            assertEquals(listOf("dalnetec_work.db", "dalnetec_session.json"), zip.entries().toList().map { it.name })
            val session = JSONObject(zip.getInputStream(zip.getEntry("dalnetec_session.json")).reader().readText())
            assertEquals(demo, session.getString("currentProjectId"))
            // SQLiteDatabase opens a path, not a stream, so the packed database is copied to a
            // cache file first.
            val db = File(rule.activity.cacheDir, "from-pack.db").apply { writeBytes(zip.getInputStream(zip.getEntry("dalnetec_work.db")).readBytes()) }
            assertEquals(listOf("Source"), readDb(db) { names(it, "SELECT name FROM topo_points") })
        }
    }

    @Test
    fun g3ExportsTheSessionJson() {
        val demo = demoWithSource()
        val source = topo.points.value.single().id
        AppContainer.entranceReferenceRepository.setEntrancePointId(demo, source)
        // Waits for the entrance mark to be readable back before exporting, so the session JSON
        // must contain it.
        until { entrance(demo) == source }
        openMaintenance()
        val json = JSONObject(export(R.string.backup_export_session, R.string.backup_export_session_ok_path, "dalnetec_session_").readText())
        assertEquals(1, json.getInt("formatVersion"))
        assertEquals(demo, json.getString("currentProjectId"))
        assertEquals(source, json.getJSONObject("entranceRefsByProjectId").getString(demo))
    }

    @Test
    fun g4ImportedDatabaseRebindsAndReconcilesTheCurrentProject() {
        val demo = demoWithSource()
        val demoName = projects.projects.value.single().name
        AppContainer.entranceReferenceRepository.setEntrancePointId(demo, topo.points.value.single().id)
        // Adds a two-vertex wall on the first plan sketch stroke layer, so the map model has
        // something to reload after the import.
        val wall = runBlocking { topo.addWallPolyline(topo.ensurePlanSketchStrokeLayerIds().first(), listOf(TopoVertex(45.1, 5.2), TopoVertex(45.2, 5.3)), 4f, false) }
        openFromDrawer(R.string.drawer_map)
        // Opening the map makes its model before the import; the wait ensures that model already
        // shows the wall.
        until { mapModel().planWallPolylines.value.map { it.id } == listOf(wall) }
        // Switching section keeps the map model alive in the navigation store, where mapModel()
        // finds it later.
        openFromDrawer(R.string.drawer_points)
        openMaintenance()
        val file = export(R.string.backup_export_db, R.string.backup_export_ok_path, "dalnetec_travail_")
        back()
        // Changed after the export: a new current project with its own point.
        val other = runBlocking { projects.createProject("Grotte A").also { projects.activateProject(it) } }
        // The new project starts with no points, which confirms the points flow has switched to
        // it.
        until { projects.currentProjectId.value == other && pointNames().isEmpty() }
        topo.addPoint("Intrus", 46.0, 6.0)
        waitForText("Intrus")
        openMaintenance()
        import(R.string.backup_import_db, file)
        // Grotte A is not in the imported base: the current project falls back to the demo, and the message says so.
        waitForText(text(R.string.backup_import_ok_reconciled, demoName))
        // The project list now equals the imported base: only the demo project remains.
        assertEquals(listOf(demo), projects.projects.value.map { it.id })
        until { projects.currentProjectId.value == demo }
        // Back on the points screen (its model made before the import): the demo's point, still the entrance.
        back()
        waitForText("Source")
        waitForText(text(R.string.points_entrance_reference))
        rule.onNodeWithText("Intrus").assertDoesNotExist()
        // The map's model, made before the import, follows the new repositories: the demo's wall again.
        until { mapModel().planWallPolylines.value.map { it.id } == listOf(wall) }
    }

    @Test
    fun g4RefusesBadDatabasesAndKeepsTheData() {
        demoWithSource()
        // Writes a valid backup straight through WorkBackup, without the UI, as the base for the
        // damaged copies.
        val good = File(rule.activity.cacheDir, "good.db").apply { outputStream().use { runBlocking { WorkBackup.exportDatabase(rule.activity, it) } } }
        // Each copy starts from the good file and is altered through readDb before any import.
        fun copy(name: String, change: (SQLiteDatabase) -> Unit) = good.copyTo(File(rule.activity.cacheDir, name)).also { readDb(it, change) }
        // Plain text with a .db name, for the not-SQLite refusal.
        val notSqlite = File(rule.activity.cacheDir, "notes.db").apply { writeText("Ceci n'est pas une base SQLite, même si le nom le dit.\n") }
        val incomplete = copy("incomplete.db") { it.execSQL("DROP TABLE topo_points") }
        // Sets the database's user version to 14, so the import must report 14 as too new.
        val newer = copy("newer.db") { it.version = 14 }
        // The root page of topo_points filled with garbage: the schema reads, the integrity check fails.
        val corrupt = copy("corrupt.db") { }.also { f ->
            val root = readDb(f) { names(it, "SELECT rootpage FROM sqlite_master WHERE name = 'topo_points'").single().toLong() }
            // Page numbers start at 1, so the page numbered root begins at (root - 1) * pageSize;
            // for root 2 and 4096-byte pages that is offset 4096.
            val pageSize = readDb(f) { db -> db.pageSize }
            RandomAccessFile(f, "rw").use { it.seek((root - 1) * pageSize); it.write(ByteArray(pageSize.toInt()) { 0x55 }) }
        }
        // Added after the good export, so the live data differs from every rejected file.
        topo.addPoint("Intrus", 46.0, 6.0)
        until { pointNames().toSet() == setOf("Source", "Intrus") }
        openMaintenance()
        // Each file is imported in turn, and its own refusal message must show before the next one
        // is tried.
        listOf(
            notSqlite to text(R.string.backup_import_not_sqlite),
            incomplete to text(R.string.backup_import_schema_incomplete),
            newer to text(R.string.backup_import_version_too_new, 14),
            corrupt to text(R.string.backup_import_database_corrupt),
        ).forEach { (file, message) ->
            import(R.string.backup_import_db, file)
            waitForText(message)
        }
        // Both the in-memory flow and the database file on disk must still hold the two points
        // after all four refusals.
        assertEquals(setOf("Source", "Intrus"), pointNames().toSet())
        assertEquals(setOf("Source", "Intrus"), readDb(com.example.dalnetec.data.db.WorkPaths.databaseFile(rule.activity)) { names(it, "SELECT name FROM topo_points").toSet() })
    }

    @Test
    fun g5ImportedPackRestoresDataAndSession() {
        val demo = demoWithSource()
        val source = topo.points.value.single().id
        AppContainer.entranceReferenceRepository.setEntrancePointId(demo, source)
        until { entrance(demo) == source }
        openMaintenance()
        val file = export(R.string.backup_export_pack, R.string.backup_export_pack_ok_path, "dalnetec_pack_")
        // Changed after the export: the point deleted (its entrance mark with it), the project detached.
        topo.deletePoint(source)
        AppContainer.entranceReferenceRepository.setEntrancePointId(demo, null)
        projects.clearCurrentProject()
        until { projects.currentProjectId.value == null && entrance(demo) == null }
        import(R.string.backup_import_pack, file)
        waitForText(text(R.string.backup_import_pack_ok))
        // The pack import brings back both the current project and its point.
        until { projects.currentProjectId.value == demo && pointNames() == listOf("Source") }
        // The entrance mark comes back with the same point id as before the export.
        assertEquals(source, entrance(demo))
        // The top bar, still on this screen, names the restored project.
        waitForText(projects.projects.value.single().name)
    }

    @Test
    fun g6ImportedSessionSelectsTheProjectAndReportsSkippedEntrances() {
        val demo = demoWithSource()
        val source = topo.points.value.single().id
        // Starts with no current project, so the session import alone must select the demo.
        projects.clearCurrentProject()
        until { projects.currentProjectId.value == null }
        // One entrance reference belongs to the demo project; the other names a project id that
        // does not exist.
        val json = JSONObject().put("formatVersion", 1).put("currentProjectId", demo)
            .put("entranceRefsByProjectId", JSONObject().put(demo, source).put(demo + "-gone", "x"))
        val file = File(rule.activity.cacheDir, "session.json").apply { writeText(json.toString()) }
        openMaintenance()
        import(R.string.backup_import_session, file)
        // The success line and the skipped-references line are joined by a newline; here the count
        // is 1, for the missing project.
        waitForText(text(R.string.backup_import_session_ok) + "\n" + text(R.string.backup_import_session_skipped_refs, 1))
        until { projects.currentProjectId.value == demo }
        assertEquals(source, entrance(demo))
        // The reference to the missing project is not stored.
        assertNull(entrance(demo + "-gone"))
    }

    @Test
    fun g5g6RefuseBrokenFilesAndKeepTheSession() {
        val demo = demoWithSource()
        val dir = rule.activity.cacheDir
        // JSON cut off after a key, so parsing fails.
        val broken = File(dir, "broken.json").apply { writeText("{\"formatVersion\": 1, \"currentProjectId\": ") }
        // Well-formed JSON with formatVersion 2, which the session import refuses just like the
        // broken file.
        val newer = File(dir, "newer.json").apply { writeText("{\"formatVersion\": 2, \"currentProjectId\": \"x\"}") }
        // A zip holding only notes.txt with one byte, and no database entry.
        val noDb = File(dir, "empty.zip").apply { ZipOutputStream(outputStream()).use { it.putNextEntry(java.util.zip.ZipEntry("notes.txt")); it.write(1) } }
        openMaintenance()
        // Session refusals appear as toasts, so the toast count is taken before each import and
        // the test waits for it to rise.
        listOf(broken, newer).forEach { file ->
            val shown = ShadowToast.shownToastCount()
            import(R.string.backup_import_session, file)
            until { ShadowToast.shownToastCount() > shown }
            assertEquals(text(R.string.backup_import_session_fail), ShadowToast.getTextOfLatestToast())
        }
        import(R.string.backup_import_pack, noDb)
        waitForText(text(R.string.backup_import_pack_missing_db))
        // After the three refusals, the current project and its points are unchanged.
        assertEquals(demo, projects.currentProjectId.value)
        assertEquals(listOf("Source"), pointNames())
    }
}
