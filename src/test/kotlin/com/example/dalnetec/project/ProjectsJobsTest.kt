/*
 * Exercises the projects screen reached from the overflow menu, and ProjectRepository directly:
 * the active marker, creating, switching, duplicating and deleting projects, and where the work
 * database lives. Each test first waits for the seeded demo project through demo(), builds further
 * projects with repository calls, and then drives the UI. Results are checked against the
 * repository flows and against raw SQLite counts read from the work database file. The perProject
 * queries cover each project-scoped table, so the duplicate and delete tests can check every kind
 * of data at once.
 */
package com.example.dalnetec.project

import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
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
import com.example.dalnetec.data.PlanSketchAnnotation
import com.example.dalnetec.data.PlanSketchAnnotationKind
import com.example.dalnetec.data.TopoVertex
import com.example.dalnetec.data.db.WorkPaths
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProjectsJobsTest {
    /**
     * Registered only through chain, so the activity starts after FreshApp.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    /** The repositories, WorkPaths and WorkDb are process-wide: fresh ones on this test's files before the app starts. */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(FreshApp()).around(rule)

    private fun text(id: Int, vararg args: Any) = rule.activity.getString(id, *args)
    private val repo get() = AppContainer.projectRepository
    /**
     * Unlike the points test, this does not catch exceptions, so a throwing condition fails at
     * once. demo() wraps its own condition in runCatching.
     */
    private fun until(what: () -> Boolean) = rule.waitUntil(10_000) { what() }
    /**
     * first throws when no project has that name. Callers put a presence check before it with &&.
     */
    private fun idOf(name: String) = repo.projects.value.first { it.name == name }.id

    /** Waits for the seeded demo project (current) and returns its id. */
    private fun demo(): String {
        // Requires exactly one project, the seeded demo, as current, and the overflow menu to be
        // shown.
        until {
            runCatching { repo.currentProjectId.value != null && repo.projects.value.size == 1 }.getOrDefault(false) &&
                rule.onAllNodesWithContentDescription(text(R.string.menu_overflow)).fetchSemanticsNodes().isNotEmpty()
        }
        return repo.projects.value.single().id
    }

    /**
     * Both calls suspend, hence runBlocking. The wait lets the current-id flow reflect the
     * activation before the caller relies on it.
     */
    private fun newCurrentProject(name: String): String = runBlocking {
        val id = repo.createProject(name)
        repo.activateProject(id)
        until { repo.currentProjectId.value == id }
        id
    }

    private fun openProjects() {
        rule.onNodeWithContentDescription(text(R.string.menu_overflow)).performClick()
        rule.onNodeWithText(text(R.string.menu_projects)).performClick()
        rule.waitForIdle()
    }

    private fun openPoints() {
        rule.onNodeWithContentDescription(text(R.string.cd_open_drawer)).performClick()
        rule.onNodeWithText(text(R.string.drawer_points)).performClick()
        rule.waitForIdle()
    }

    /**
     * Name and select description must sit on the same merged node. rowMarked additionally
     * requires the active badge text on that node.
     */
    private fun row(name: String) = hasText(name) and hasContentDescription(text(R.string.cd_select_project))
    private fun rowMarked(name: String) = row(name) and hasText(text(R.string.project_active_badge))

    /**
     * Opens the database file read-only, separately from the app's own connection, on each call.
     * Returns the first column of the first row, which is the COUNT.
     */
    private fun count(sql: String, id: String): Long =
        SQLiteDatabase.openDatabase(WorkPaths.databaseFile(rule.activity).path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery(sql, arrayOf(id)).use { it.moveToFirst(); it.getLong(0) }
        }

    /**
     * Seven queries in all: six tables filtered by projectId, plus polyline vertices counted
     * through their polyline's projectId.
     */
    private val perProject = listOf("layers", "topo_points", "polylines", "plan_sketch_annotations", "survey_stations", "survey_shots")
        .map { "SELECT COUNT(*) FROM $it WHERE projectId = ?" } +
        "SELECT COUNT(*) FROM polyline_vertices v JOIN polylines p ON p.id = v.polylineId WHERE p.projectId = ?"

    /** Point, two stations with a leg, a wall with its vertices, a text annotation and the entrance, in the current project. */
    private fun fillCurrentProject() = runBlocking {
        val topo = AppContainer.topoRepository
        val survey = AppContainer.surveyRepository
        topo.addPoint("Entrée", 45.1, 5.2, 1020.0, "porche")
        until { topo.points.value.any { it.name == "Entrée" } }
        val project = repo.currentProjectId.value!!
        // The single point added just above becomes the entrance.
        AppContainer.entranceReferenceRepository.setEntrancePointId(project, topo.points.value.single().id)
        until { entrance(project) != null }
        // The !! fails the setup if a station cannot be added.
        val s0 = survey.addStation("S0", 0.0, 0.0, 0.0, isReference = true)!!
        val s1 = survey.addStation("S1", 0.0, 0.0, 0.0)!!
        survey.addShot(s0, s1, 12.5, 90.0, -10.0)
        // The wall polyline goes into the first layer id returned.
        val layer = topo.ensurePlanSketchStrokeLayerIds().first()
        topo.addWallPolyline(layer, listOf(TopoVertex(1.0, 2.0), TopoVertex(3.0, 4.0)), 3f, closed = false)
        topo.addPlanSketchAnnotation(PlanSketchAnnotation("", "", PlanSketchAnnotationKind.TEXT, 1.0, 2.0, null, null, "Salle", 0L))
    }

    private fun entrance(project: String) = runBlocking { AppContainer.entranceReferenceRepository.getEntrancePointId(project) }

    @Test
    fun c1ListMarksTheActiveProject() {
        demo()
        val demoName = repo.projects.value.single().name
        // Created but not activated, so the demo project must keep the marker.
        runBlocking { repo.createProject("Grotte B") }
        openProjects()
        rule.onNode(rowMarked(demoName)).assertExists()
        rule.onNode(row("Grotte B")).assertExists()
        rule.onNode(rowMarked("Grotte B")).assertDoesNotExist()
    }

    @Test
    fun c2CreateFromTheNameDialog() {
        demo()
        openProjects()
        rule.onNodeWithContentDescription(text(R.string.projects_fab_cd)).performClick()
        val create = rule.onNodeWithText(text(R.string.project_create))
        create.assertIsNotEnabled()
        // Whitespace only leaves Create disabled, just like an empty field.
        rule.onNode(hasSetTextAction()).performTextReplacement("   ")
        create.assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextReplacement("Grotte A")
        create.assertIsEnabled().performClick()
        // The presence check runs before idOf through &&, so idOf never throws here. The new
        // project must also become current.
        until { repo.projects.value.any { it.name == "Grotte A" } && repo.currentProjectId.value == idOf("Grotte A") }
        rule.onNode(rowMarked("Grotte A")).assertExists()
        assertEquals(2, repo.projects.value.size)
    }

    @Test
    fun c3SelectingAProjectSwitchesItsData() {
        val demoId = demo()
        val demoName = repo.projects.value.single().name
        newCurrentProject("Grotte A")
        // The point and the station both belong to Grotte A, the current project.
        AppContainer.topoRepository.addPoint("P-A", 45.0, 5.0)
        runBlocking { AppContainer.surveyRepository.addStation("A0", 0.0, 0.0, 0.0) }
        until { AppContainer.topoRepository.points.value.any { it.name == "P-A" } }
        openProjects()
        rule.onNode(row(demoName)).performClick()
        // The station flow must drop A0, showing the survey data switched along with the project.
        until { repo.currentProjectId.value == demoId && AppContainer.surveyRepository.stations.value.none { it.code == "A0" } }
        rule.onNode(rowMarked(demoName)).assertExists()
        rule.onNodeWithContentDescription(text(R.string.cd_back)).performClick()
        openPoints()
        // The demo project has no points, so the Points screen is empty.
        rule.onNodeWithText(text(R.string.points_empty)).assertExists()
        rule.onNodeWithText("P-A").assertDoesNotExist()
    }

    @Test
    fun c4DuplicateCopiesAllTheData() {
        demo()
        val source = newCurrentProject("Grotte A")
        fillCurrentProject()
        openProjects()
        // Takes the duplicate button at the same index as the project in the repository's list.
        val row = repo.projects.value.indexOfFirst { it.id == source }
        rule.onAllNodesWithContentDescription(text(R.string.cd_duplicate_project))[row].performClick()
        // The dialog is expected to prefill this default name built from the source name.
        val copyName = text(R.string.project_duplicate_default_name, "Grotte A")
        rule.onNode(hasSetTextAction() and hasText(copyName)).assertExists()
        rule.onNodeWithText(text(R.string.project_duplicate_confirm)).performClick()
        until { repo.projects.value.any { it.name == copyName } && repo.currentProjectId.value == idOf(copyName) }
        val copy = idOf(copyName)
        rule.onNode(rowMarked(copyName)).assertExists()
        for (sql in perProject) {
            // The source must have rows in every table, so the equality check below is not
            // satisfied by zero against zero.
            assertTrue(sql, count(sql, source) > 0)
            assertEquals(sql, count(sql, source), count(sql, copy))
        }
        // The copy's leg joins the copy's own stations, and its entrance is its own copy of the point.
        assertEquals(1L, count("SELECT COUNT(*) FROM survey_shots s JOIN survey_stations f ON f.id = s.fromStationId " +
            "JOIN survey_stations t ON t.id = s.toStationId WHERE s.projectId = ?1 AND f.projectId = ?1 AND t.projectId = ?1", copy))
        // The copy is now current, and the one point shown must be the copy's own entrance point.
        until { entrance(copy) != null && AppContainer.topoRepository.points.value.singleOrNull()?.id == entrance(copy) }
        assertEquals("Entrée", AppContainer.topoRepository.points.value.single().name)
    }

    @Test
    fun c5DeleteRemovesItsDataAndTheCurrentFallsBack() {
        val demoId = demo()
        val demoName = repo.projects.value.single().name
        val gone = newCurrentProject("Grotte A")
        fillCurrentProject()
        openProjects()
        val row = repo.projects.value.indexOfFirst { it.id == gone }
        rule.onAllNodesWithContentDescription(text(R.string.cd_delete_project))[row].performClick()
        // Deleting the current project moves the current choice back to the demo project.
        until { repo.projects.value.none { it.id == gone } && repo.currentProjectId.value == demoId }
        rule.onNode(row("Grotte A")).assertDoesNotExist()
        rule.onNode(rowMarked(demoName)).assertExists()
        // Every per-project query finds no rows left for the deleted id.
        for (sql in perProject) assertEquals(sql, 0L, count(sql, gone))
    }

    @Test
    fun repositoryRefusesBlankNamesAndUnknownIdsAndFallsBackOnDelete() = runBlocking {
        val demoId = demo()
        // Each of these four calls must leave the projects unchanged: a blank name, a blank copy
        // name, an unknown source and an unknown selection. The size check below confirms only the
        // demo and a exist.
        repo.add("   ")
        repo.duplicate(demoId, "  ")
        repo.duplicate("no-such-project", "Copie")
        repo.selectProject("no-such-project")
        // createProject differs from add by throwing on a blank name.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repo.createProject(" ") } }
        val a = repo.createProject("  Grotte A  ")
        // The stored name is trimmed.
        assertEquals("Grotte A", repo.projects.value.first { it.id == a }.name)
        // Creating a project does not make it current.
        assertEquals(demoId, repo.currentProjectId.value)
        assertEquals(2, repo.projects.value.size)
        // Deleting another project keeps the current one; deleting the current one falls back to the oldest.
        val b = newCurrentProject("Grotte B")
        repo.deleteProject(a)
        assertEquals(b, repo.currentProjectId.value)
        repo.deleteProject(b)
        // b was current, so deleting it falls back to the demo project, which is the oldest
        // remaining.
        until { repo.currentProjectId.value == demoId }
        repo.deleteProject(demoId)
        // With no projects left there is no current project.
        until { repo.currentProjectId.value == null }
        assertTrue(repo.projects.value.isEmpty())
    }

    @Test
    fun workDatabaseLivesInTheWorkFolderAndSurvivesARestart() {
        demo()
        val a = newCurrentProject("Grotte A")
        val app = rule.activity.application
        // Expected under the app's external Documents directory.
        assertEquals(File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "DalneTec/dalnetec_work.db"), WorkPaths.databaseFile(app))
        // Rebinds on the UI thread, then waits for the new repository to load from the same file.
        rule.runOnUiThread { AppContainer.rebindRepository(app) }
        // A new repository on a reopened database: the project and the current choice are still there.
        until { AppContainer.projectRepository.projects.value.any { it.id == a } && AppContainer.projectRepository.currentProjectId.value == a }
        assertEquals(2, AppContainer.projectRepository.projects.value.size)
    }
}
