/*
 * Exercises the plan and profile sketch screen through MainActivity under Robolectric with native
 * graphics on a fixed 320×720 screen, plus one direct test of the erase and snap helpers. Most
 * tests call openSketch first, which waits for the app, replaces the survey network from a TROX
 * file and opens the sketch from the drawer. Drawing goes through tool to pick a tool, then drag
 * or tap to send raw pointer input to the root node at pixel positions. Results are read back from
 * AppContainer's survey and topo repositories and polled with until, and stroke compares wall ids
 * before and after a stroke to single out the new wall. Screenshots and files exported into
 * FreshApp's media directory check what gets drawn.
 */
package com.example.dalnetec.sketch

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import com.example.dalnetec.MainActivity
import com.example.dalnetec.R
import com.example.dalnetec.FreshApp
import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.data.PlanSketchAnnotationKind
import com.example.dalnetec.data.PlanWallErase
import com.example.dalnetec.data.SurveyStation
import com.example.dalnetec.data.TopoPolyline
import com.example.dalnetec.data.TopoVertex
import com.example.dalnetec.data.WorkBackup
import com.example.dalnetec.ui.plansketch.WallSnapTarget
import com.example.dalnetec.ui.plansketch.findWallSnapTarget
import com.example.dalnetec.ui.plansketch.resolveMovedVertexPosition
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.hypot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The sketch jobs H1–H13, run from MainActivity on the survey of stubs/steps/trox-a.trox (A0→A1→A2→A3, a splay at A2).
 * The screen is the runner's (320×720 px): the plan canvas spans y 168..720, its joystick and zoom buttons sit at the bottom.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h720dp-mdpi")
class SketchJobsTest {
    /**
     * Not a rule of its own; the chain below wraps it.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Kept as a field so tests can reach its media directory; withMedia is passed as it stands.
     */
    private val fresh = FreshApp(withMedia = true)
    private val media get() = fresh.media

    /**
     * FreshApp is the outer rule, so it is set up before MainActivity is launched.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(fresh).around(rule)

    /**
     * Getters read AppContainer on each use, so after resetForTests and init in the restart test
     * they return the new repositories.
     */
    private val survey get() = AppContainer.surveyRepository
    private val topo get() = AppContainer.topoRepository

    private fun text(id: Int, vararg args: Any) = rule.activity.getString(id, *args)
    /**
     * Polls for up to 30 s; a predicate that throws, for example first on an empty list, counts as
     * not yet true.
     */
    private fun until(what: () -> Boolean) = rule.waitUntil(30_000) { runCatching(what).getOrDefault(false) }
    /**
     * Requires the Tab role, so a tab label is not confused with other text equal to it.
     */
    private fun tab(t: String) = rule.onNode(hasText(t) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
    /**
     * Substring match over all nodes; true as soon as any node contains the text.
     */
    private fun shown(t: String) = rule.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Walls are told apart by name only: the default picks pencil and dashed strokes, and areas
     * and profile strokes are fetched by their own names.
     */
    private fun walls(name: String = "Mur plan") = topo.polylines.value.filter { it.name == name }
    /**
     * first throws if no layer has the polyline's layer id.
     */
    private fun layerName(p: TopoPolyline) = topo.layers.value.first { it.id == p.layerId }.name

    /** Loads the TROX survey into the demo project and opens the sketch from the drawer. */
    private fun openSketch() {
        // Waits for a current project, non-empty stations and the drawer button before the import
        // replaces the survey network.
        until {
            AppContainer.projectRepository.currentProjectId.value != null && survey.stations.value.isNotEmpty() &&
                rule.onAllNodesWithContentDescription(text(R.string.cd_open_drawer)).fetchSemanticsNodes().isNotEmpty()
        }
        // The TROX path is relative to the test run's working directory.
        runBlocking { survey.importTroxReplacingSurveyNetwork(File("stubs/steps/trox-a.trox").readText()) }
        // The import is done when exactly four stations are present.
        until { survey.stations.value.size == 4 }
        rule.onNodeWithContentDescription(text(R.string.cd_open_drawer)).performClick()
        rule.onNodeWithText(text(R.string.drawer_plan_sketch)).performClick()
        // The sketch counts as ready once "Outils" is shown and at least eight layers named with
        // the "Plan · mur" prefix exist.
        until { shown("Outils") && topo.layers.value.count { it.name.startsWith("Plan · mur") } >= 8 }
        rule.waitForIdle()
    }

    /** Picks a tool (or chip) on the Tools tab; a tool opens its work tab. */
    private fun tool(label: Int) {
        // The tool list sits on the Outils tab, so that tab is selected first.
        tab("Outils").performClick()
        rule.onNodeWithText(text(label)).performScrollTo().performClick()
        rule.waitForIdle()
    }

    /**
     * Presses at the first x,y pair, moves through each later pair in order, then lifts; drag(a,
     * b, c, d) is one stroke from (a, b) to (c, d), so xy needs an even length of at least two.
     */
    private fun drag(vararg xy: Float) = rule.onAllNodes(isRoot())[0].performTouchInput {
        down(Offset(xy[0], xy[1]))
        for (i in 2 until xy.size step 2) moveTo(Offset(xy[i], xy[i + 1]))
        up()
    }.also { rule.waitForIdle() }

    /**
     * A single click at pixel coordinates on the root node, followed by a wait for idle.
     */
    private fun tap(x: Float, y: Float) =
        rule.onAllNodes(isRoot())[0].performTouchInput { click(Offset(x, y)) }.also { rule.waitForIdle() }

    /** Draws a stroke with [toolLabel] and waits for the new wall of [name] in the repository; returns it. */
    private fun stroke(toolLabel: Int, name: String, vararg xy: Float): TopoPolyline {
        // Ids present before drawing, so the new wall is found even when older walls share its
        // name.
        val before = walls(name).map { it.id }.toSet()
        tool(toolLabel)
        drag(*xy)
        until { walls(name).any { it.id !in before } }
        // single fails if the stroke produced more than one new wall of that name.
        return walls(name).single { it.id !in before }
    }

    /**
     * Undo and redo buttons sit on the Outils tab; assertIsEnabled fails when there is nothing to
     * undo or redo.
     */
    private fun undo() = tab("Outils").performClick().let {
        rule.onNodeWithContentDescription(text(R.string.plan_sketch_undo_cd)).assertIsEnabled().performClick()
    }

    private fun redo() = tab("Outils").performClick().let {
        rule.onNodeWithContentDescription(text(R.string.plan_sketch_redo_cd)).assertIsEnabled().performClick()
    }

    /**
     * Draws the decor view into an ARGB_8888 bitmap; the class's NATIVE graphics mode makes these
     * pixels come from real drawing.
     */
    private fun screenshot(): Bitmap {
        val view = rule.activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    @Test
    fun h1SketchTabsAndNoProjectText() {
        openSketch()
        // All three tab labels must be on screen.
        listOf("Plan", "Coupe", "Outils").forEach { assertTrue(it, shown(it)) }
        tab("Outils").performClick()
        // The hint shows under Outils and is gone under Coupe, where the zoom text shows instead.
        until { shown(text(R.string.plan_sketch_hint)) }
        tab("Coupe").performClick()
        until { !shown(text(R.string.plan_sketch_hint)) && shown(text(R.string.plan_sketch_zoom)) }
        // With no active project the screen says so.
        rule.onNodeWithContentDescription(text(R.string.menu_overflow)).performClick()
        rule.onNodeWithText(text(R.string.menu_detach_project)).performClick()
        // Detach goes through the overflow menu and clears the current project asynchronously,
        // hence the wait.
        until { AppContainer.projectRepository.currentProjectId.value == null }
        until { shown(text(R.string.plan_sketch_no_project)) }
    }

    @Test
    fun h2PanZoomButtonsJoystickPinchAndFit() {
        openSketch()
        // A dashed 200 px stroke across the canvas centre (160, 444) gives the scale in px/m and the world point there.
        fun probe(): Pair<Double, TopoVertex> {
            val w = stroke(R.string.plan_sketch_tool_dashed, "Mur plan", 60f, 444f, 160f, 444f, 260f, 444f)
            val a = w.vertices.first()
            val b = w.vertices.last()
            // For example, ends 40 m apart give 200 / 40 = 5 px per metre.
            return 200.0 / hypot(b.longitude - a.longitude, b.latitude - a.latitude) to w.vertices[1]
        }
        val (fitScale, centre) = probe()
        // Fitted to the survey: the canvas centre lies inside the stations' box.
        val st = survey.stations.value
        assertTrue(centre.longitude in st.minOf { it.eastingM }..st.maxOf { it.eastingM })
        assertTrue(centre.latitude in st.minOf { it.northingM }..st.maxOf { it.northingM })
        rule.onNodeWithContentDescription(text(R.string.plan_sketch_zoom_in_cd)).performClick()
        val (zoomed, before) = probe()
        // One zoom-in multiplies the scale by 1.25, within 1 % of the fitted scale.
        assertEquals(fitScale * 1.25, zoomed, 0.01 * fitScale)
        // The joystick moves the view 14 px to the right: the world under the centre moves west.
        rule.onNodeWithContentDescription(text(R.string.plan_sketch_pan_right_cd)).performClick()
        val (_, panned) = probe()
        // 14 px at the zoomed scale is 14 / zoomed metres; at 5 px/m the centre point moves 2.8 m
        // west, within 5 %, while northing stays within 1 mm.
        assertEquals(14.0 / zoomed, before.longitude - panned.longitude, 0.05 * 14.0 / zoomed)
        assertEquals(before.latitude, panned.latitude, 1e-3)
        // Pinch out with the pan tool zooms in further.
        tool(R.string.plan_sketch_tool_pan)
        rule.onAllNodes(isRoot())[0].performTouchInput {
            // Finger one moves from x 140 to 60 and finger two from 180 to 260, so their gap grows
            // from 40 to 200 px; the check only needs the scale to exceed 1.2 times the previous
            // one.
            pinch(Offset(140f, 444f), Offset(60f, 444f), Offset(180f, 444f), Offset(260f, 444f))
        }
        rule.waitForIdle()
        val (pinched, _) = probe()
        assertTrue("$pinched > $zoomed", pinched > zoomed * 1.2)
    }

    @Test
    fun h3PencilDashedAreaOnColourLayerKeptAfterRestart() {
        openSketch()
        // The blue chip is picked before drawing, so the strokes below land on the blue layer.
        tool(R.string.plan_sketch_color_blue)
        // Station snap with the widest radius: a stroke starting 10 px from A0 starts on A0.
        tab("Outils").performClick()
        // The second node exposing SetProgress is scrolled into view and set to 40.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[1].performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
        val a0 = survey.stations.value.first { it.code == "A0" }
        val pencil = stroke(R.string.plan_sketch_tool_pencil, "Mur plan", 50f, 437f, 60f, 300f, 140f, 250f, 240f, 300f)
        // TopoVertex takes northing first, so equality means the stroke's first vertex sits
        // exactly on A0.
        assertEquals(TopoVertex(a0.northingM, a0.eastingM), pencil.vertices.first())
        assertEquals("Plan · mur bleu", layerName(pencil))
        // Continuity: a pencil stroke starting 8 px off the wall's end starts on it.
        val joined = stroke(R.string.plan_sketch_tool_pencil, "Mur plan", 246f, 306f, 280f, 360f, 300f, 400f)
        assertEquals(pencil.vertices.last(), joined.vertices.first())
        val dashed = stroke(R.string.plan_sketch_tool_dashed, "Mur plan", 60f, 580f, 130f, 600f, 200f, 620f)
        // Only the dashed tool sets strokeDashed.
        assertTrue(dashed.strokeDashed && !pencil.strokeDashed)
        // The area tool names its result "Aire plan", closes the four-corner path and gives it a
        // fill colour.
        val area = stroke(R.string.plan_sketch_tool_area, "Aire plan", 170f, 200f, 230f, 200f, 230f, 240f, 170f, 240f)
        assertTrue(area.closed && area.fillColorArgb != null)
        assertEquals("Plan · mur bleu", layerName(area))
        // Restart: fresh repositories on the same work database still hold the three walls and the area.
        AppContainer.resetForTests(rule.activity.applicationContext)
        AppContainer.init(rule.activity.applicationContext)
        runBlocking { AppContainer.topoRepository.reloadCurrentProjectTopo() }
        // The default name counts pencil, joined and dashed: three walls, plus one area.
        until { walls().size == 3 && walls("Aire plan").size == 1 }
    }

    @Test
    fun h3StrokeLayersAskedForTogetherAreMadeOnce() {
        // No sketch is opened; only a current project is needed.
        until { AppContainer.projectRepository.currentProjectId.value != null }
        // A new project's sketch asks for its stroke layers from two places at once: both get the same layers.
        repeat(5) { i ->
            val project = runBlocking { AppContainer.projectRepository.createProject("Grotte $i").also { AppContainer.projectRepository.activateProject(it) } }
            // Each round activates a freshly created project and waits until it is current.
            until { AppContainer.projectRepository.currentProjectId.value == project }
            // Two coroutines on Dispatchers.IO ask for the layer ids at once; equal results mean
            // both got the same layers, and five rounds give the overlap more chances.
            val ids = runBlocking { List(2) { async(Dispatchers.IO) { topo.ensurePlanSketchStrokeLayerIds() } }.awaitAll() }
            assertEquals(ids[0], ids[1])
        }
    }

    @Test
    fun h4EraserCutsWall() {
        openSketch()
        // Five vertices, the middle one at (140, 250).
        val wall = stroke(R.string.plan_sketch_tool_pencil, "Mur plan", 40f, 300f, 90f, 260f, 140f, 250f, 190f, 260f, 240f, 300f)
        tool(R.string.plan_sketch_tool_eraser)
        // A vertical brush at x 140 from y 225 to 275 passes over the middle vertex, touching both
        // edges that meet there.
        drag(140f, 225f, 140f, 245f, 140f, 275f)
        until { walls().size == 2 }
        // The two edges at the middle vertex are gone: the first and the last edge are left.
        assertEquals(5, wall.vertices.size)
        // Compared as a set, so the order in which the two pieces are stored does not matter.
        assertEquals(setOf(wall.vertices.take(2), wall.vertices.takeLast(2)), walls().map { it.vertices }.toSet())
    }

    @Test
    fun h5MoveWallVertexSnapsToOtherWall() {
        openSketch()
        // The target wall's last vertex comes from the press point (140, 250).
        val target = stroke(R.string.plan_sketch_tool_dashed, "Mur plan", 40f, 250f, 140f, 250f)
        val moving = stroke(R.string.plan_sketch_tool_dashed, "Mur plan", 60f, 580f, 130f, 600f, 200f, 620f)
        tool(R.string.plan_sketch_tool_edit_vertex)
        // The end at (200, 620) dragged to 6 px from the other wall's end at (140, 250).
        drag(200f, 620f, 170f, 450f, 146f, 254f)
        until { walls().first { it.id == moving.id }.vertices.last() == target.vertices.last() }
        // Only the dragged end changes; the wall's first vertex stays where it was drawn.
        assertEquals(moving.vertices.first(), walls().first { it.id == moving.id }.vertices.first())
        undo()
        // Undo puts the dragged end back at its drawn position.
        until { walls().first { it.id == moving.id }.vertices.last() == moving.vertices.last() }
    }

    @Test
    fun h6TextAnnotation() {
        openSketch()
        tool(R.string.plan_sketch_tool_text)
        // With the text tool, a tap opens the text dialog, checked on the next line.
        tap(150f, 630f)
        rule.onNodeWithText(text(R.string.plan_sketch_text_dialog_title)).assertExists()
        // The first node with a SetText action is taken as the dialog's field.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("Entrée")
        rule.onNodeWithText(text(R.string.plan_sketch_text_confirm)).performClick()
        until { topo.planSketchAnnotations.value.any { it.kind == PlanSketchAnnotationKind.TEXT && it.label == "Entrée" } }
    }

    @Test
    fun h7DimensionAnnotation() {
        openSketch()
        tool(R.string.plan_sketch_tool_dimension)
        tap(60f, 300f)
        // Both taps share y 300, so the dimension runs along one row.
        tap(260f, 300f)
        until { topo.planSketchAnnotations.value.any { it.kind == PlanSketchAnnotationKind.DIMENSION } }
        // single fails unless the dimension is the only annotation.
        val dim = topo.planSketchAnnotations.value.single()
        val length = hypot(dim.east2M!! - dim.eastM, dim.north2M!! - dim.northM)
        // The label is the distance between the two ends with two decimals and " m"; a length of
        // 8.126 gives "8.13 m".
        assertEquals(String.format("%.2f m", length), dim.label)
        // Equal northings show both taps mapped to the same world row.
        assertEquals(dim.northM, dim.north2M!!, 1e-6)
    }

    @Test
    fun h8DeleteAnnotationAndAreaByTapElseMiss() {
        openSketch()
        tool(R.string.plan_sketch_tool_text)
        tap(150f, 630f)
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("Puits")
        rule.onNodeWithText(text(R.string.plan_sketch_text_confirm)).performClick()
        until { topo.planSketchAnnotations.value.size == 1 }
        stroke(R.string.plan_sketch_tool_area, "Aire plan", 170f, 200f, 230f, 200f, 230f, 240f, 170f, 240f)
        tool(R.string.plan_sketch_tool_delete)
        // A tap on the text's spot deletes the annotation.
        tap(150f, 630f)
        until { topo.planSketchAnnotations.value.isEmpty() }
        // (200, 220) lies inside the area drawn from (170, 200) to (230, 240).
        tap(200f, 220f)
        until { walls("Aire plan").isEmpty() }
        // (300, 400) hits nothing, so the miss toast shows.
        tap(300f, 400f)
        assertEquals(text(R.string.plan_sketch_delete_miss), ShadowToast.getTextOfLatestToast())
        // Undo restores the area, so the miss left no undo step of its own.
        undo()
        until { walls("Aire plan").size == 1 }
        // A tap inside an area deletes that one, though a neighbour's edge is within reach.
        val neighbour = stroke(R.string.plan_sketch_tool_area, "Aire plan", 300f, 240f, 250f, 240f, 250f, 200f, 300f, 200f)
        tool(R.string.plan_sketch_tool_delete)
        // (226, 220) is inside the first area, 4 px from its right edge and 24 px from the
        // neighbour's left edge; only the first area goes.
        tap(226f, 220f)
        until { walls("Aire plan").map { it.id } == listOf(neighbour.id) }
    }

    @Test
    fun h9UndoRedoDrawEraseAndDelete() {
        openSketch()
        val wall = stroke(R.string.plan_sketch_tool_pencil, "Mur plan", 40f, 300f, 90f, 260f, 140f, 250f, 190f, 260f, 240f, 300f)
        undo()
        until { walls().isEmpty() }
        // Redo brings back the same wall with the same vertices.
        redo()
        until { walls().size == 1 && walls()[0].vertices == wall.vertices }
        // Erase, undo (the whole wall again), redo (cut again), undo again: no piece left behind.
        tool(R.string.plan_sketch_tool_eraser)
        // The same brush as the eraser test, over the middle vertex.
        drag(140f, 225f, 140f, 245f, 140f, 275f)
        until { walls().size == 2 }
        undo()
        // Undoing an erase gives back one wall with the original vertices rather than the two
        // pieces.
        until { walls().size == 1 && walls()[0].vertices == wall.vertices }
        redo()
        until { walls().size == 2 }
        undo()
        until { walls().size == 1 && walls()[0].vertices == wall.vertices }
        // Delete an annotation, undo brings it back.
        tool(R.string.plan_sketch_tool_text)
        tap(150f, 630f)
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("Salle")
        rule.onNodeWithText(text(R.string.plan_sketch_text_confirm)).performClick()
        until { topo.planSketchAnnotations.value.size == 1 }
        tool(R.string.plan_sketch_tool_delete)
        tap(150f, 630f)
        until { topo.planSketchAnnotations.value.isEmpty() }
        undo()
        until { topo.planSketchAnnotations.value.singleOrNull()?.label == "Salle" }
        redo()
        until { topo.planSketchAnnotations.value.isEmpty() }
        // After the last redo there is nothing left to redo, so the redo button is disabled.
        rule.onNodeWithContentDescription(text(R.string.plan_sketch_redo_cd)).assertIsNotEnabled()
    }

    /** Undo after a database import (G4) acts on the rebound repositories, which the screen shows. */
    @Test
    fun h9UndoAfterADatabaseImport() {
        openSketch()
        stroke(R.string.plan_sketch_tool_pencil, "Mur plan", 40f, 300f, 140f, 250f, 240f, 300f)
        // The database is exported to a cache file and imported back, which rebinds the
        // repositories while the wall stays.
        val copy = File(rule.activity.cacheDir, "travail.db")
        runBlocking {
            copy.outputStream().use { WorkBackup.exportDatabase(rule.activity, it) }
            // The import's result reports success through its success flag.
            assertTrue(copy.inputStream().use { WorkBackup.importDatabase(rule.activity, it) }.success)
        }
        until { walls().size == 1 }
        // Undo still removes the stroke made before the import.
        undo()
        until { walls().isEmpty() }
    }

    @Test
    fun h10LayerModesAndStationNumbers() {
        openSketch()
        stroke(R.string.plan_sketch_tool_pencil, "Mur plan", 40f, 300f, 140f, 250f, 240f, 300f)
        // Pixel checks below are taken on the Plan tab.
        tab("Plan").performClick()
        rule.waitForIdle()
        // Brown wall and red leg A0→A1 are warm colours on a grey canvas; pixels where the runner's screenshot shows them.
        fun warm(x: Int, ys: IntRange) = screenshot().let { b ->
            ys.any { y -> b.getPixel(x, y).let { (it shr 16 and 0xFF) - (it shr 8 and 0xFF) > 20 } }
        }
        // Rows 247..253 at x 140 cross the wall's vertex at (140, 250) from the stroke above.
        fun wallShown() = warm(140, 247..253)
        fun legShown() = warm(60, 428..438)
        assertTrue(wallShown() && legShown())
        // Skeleton mode must hide the wall and keep the leg; walls mode, next, the reverse.
        rule.onNodeWithText(text(R.string.plan_display_skeleton)).performClick()
        rule.waitForIdle()
        assertTrue(!wallShown() && legShown())
        rule.onNodeWithText(text(R.string.plan_display_walls)).performClick()
        rule.waitForIdle()
        assertTrue(wallShown() && !legShown())
        val before = screenshot()
        // The numbers chip must be selected after the click, and turning it on must change at
        // least one pixel; sameAs compares size, config and pixels.
        rule.onNodeWithText(text(R.string.plan_display_numbers)).performScrollTo().performClick().assertIsSelected()
        rule.waitForIdle()
        assertTrue(!screenshot().sameAs(before))
    }

    @Test
    fun h11ProfileToolsAndUndo() {
        openSketch()
        tab("Coupe").performClick()
        rule.waitForIdle()
        val wall = stroke(R.string.plan_sketch_tool_pencil, "Mur profil", 40f, 300f, 120f, 260f, 200f, 260f, 280f, 300f)
        // A stroke on the Coupe view lands on a layer whose name starts with "Profil · mur".
        assertTrue(layerName(wall).startsWith("Profil · mur"))
        stroke(R.string.plan_sketch_tool_area, "Aire profil", 60f, 500f, 140f, 500f, 140f, 550f, 60f, 550f)
        tool(R.string.plan_sketch_tool_eraser)
        // The brush at x 160 crosses the middle edge from (120, 260) to (200, 260), leaving two
        // pieces.
        drag(160f, 230f, 160f, 250f, 160f, 290f)
        until { walls("Mur profil").size == 2 }
        tool(R.string.plan_sketch_tool_text)
        tap(250f, 610f)
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("Puits")
        rule.onNodeWithText(text(R.string.plan_sketch_text_confirm)).performClick()
        tool(R.string.plan_sketch_tool_dimension)
        tap(40f, 560f)
        tap(280f, 560f)
        // Both the text and the dimension must be stored as profile annotations.
        until { topo.profileSketchAnnotations.value.map { it.kind }.toSet() == setOf(PlanSketchAnnotationKind.TEXT, PlanSketchAnnotationKind.DIMENSION) }
        tool(R.string.profile_sketch_tool_delete_annotation)
        tap(250f, 610f)
        until { topo.profileSketchAnnotations.value.none { it.kind == PlanSketchAnnotationKind.TEXT } }
        // Undo is clicked directly here, without undo()'s enabled check.
        tab("Outils").performClick()
        rule.onNodeWithContentDescription(text(R.string.plan_sketch_undo_cd)).performClick()
        until { topo.profileSketchAnnotations.value.any { it.label == "Puits" } }
        rule.onNodeWithContentDescription(text(R.string.plan_sketch_undo_cd)).performClick()
        // The second undo must give back the erased profile wall whole, with its original
        // vertices.
        until { walls("Mur profil").singleOrNull()?.vertices == wall.vertices }
    }

    @Test
    fun h12ExportViewPngSvgPlanAndProfile() {
        openSketch()
        stroke(R.string.plan_sketch_tool_pencil, "Mur plan", 40f, 300f, 140f, 250f, 240f, 300f)
        // Searches the whole media tree for the first file with the given prefix and extension.
        fun exported(prefix: String, ext: String) =
            media.walkTopDown().firstOrNull { it.isFile && it.name.startsWith(prefix) && it.name.endsWith(ext) }
        // Scrolls each export button into view before clicking and waits for idle.
        fun export(label: Int) = rule.onNodeWithText(text(label)).performScrollTo().performClick().also { rule.waitForIdle() }
        tab("Outils").performClick()
        export(R.string.plan_sketch_export_png)
        export(R.string.plan_sketch_export_svg)
        until { exported("plan", ".png") != null && exported("plan", ".svg") != null }
        val png = ImageIO.read(exported("plan", ".png"))
        // The PNG is as wide as the 320 px screen; its height only has to exceed 400.
        assertEquals(320, png.width)
        assertTrue(png.height > 400)
        assertTrue(exported("plan", ".svg")!!.readText().contains("<path"))
        // The profile, as last shown.
        tab("Coupe").performClick()
        rule.waitForIdle()
        tab("Outils").performClick()
        export(R.string.plan_sketch_export_png)
        export(R.string.plan_sketch_export_svg)
        until { exported("coupe", ".png") != null && exported("coupe", ".svg") != null }
        assertTrue(exported("coupe", ".svg")!!.readText().contains("<line"))
        assertEquals(320, ImageIO.read(exported("coupe", ".png")).width)
    }

    @Test
    fun h13BackToStations() {
        openSketch()
        tab("Outils").performClick()
        rule.onNodeWithText(text(R.string.plan_sketch_back_stations)).performClick()
        // The stations screen shows the legbook tab and station A3 from the import.
        until { shown(text(R.string.stations_tab_legbook)) && shown("A3") }
    }

    /** The eraser's edge cutting (PlanWallErase) and the vertex snap order (findWallSnapTarget, resolveMovedVertexPosition). */
    @Test
    fun h4h5EraseCutsEdgesAndVertexSnapRules() {
        // v takes easting then northing and builds TopoVertex(northing, easting).
        fun v(e: Double, n: Double) = TopoVertex(n, e)
        // An open wall along northing 0 with three edges: 0–1, 1–2 and 2–3 in easting.
        val line = TopoPolyline(id = "w", projectId = "p", layerId = "l", name = "Mur plan", closed = false,
            createdAtEpochMillis = 0, vertices = listOf(v(0.0, 0.0), v(1.0, 0.0), v(2.0, 0.0), v(3.0, 0.0)))
        // A brush across the middle edge leaves the two outer edges.
        assertEquals(listOf(listOf(v(0.0, 0.0), v(1.0, 0.0)) to false, listOf(v(2.0, 0.0), v(3.0, 0.0)) to false),
            PlanWallErase.replacementChains(line, listOf(v(1.5, -1.0), v(1.5, 1.0)), 0.1))
        // One brush point at (1.5, 2), 2 m from the line, touches nothing, and null means no
        // change.
        assertNull(PlanWallErase.replacementChains(line, listOf(v(1.5, 2.0)), 0.1))
        // A brush along the whole line removes every edge, giving an empty list rather than null.
        assertEquals(emptyList<Any>(), PlanWallErase.replacementChains(line, listOf(v(0.0, 0.0), v(3.0, 0.0)), 0.1))
        // A closed ring loses its closing edge too and comes back open.
        val ring = line.copy(closed = true, vertices = listOf(v(0.0, 0.0), v(1.0, 0.0), v(1.0, 1.0), v(0.0, 1.0)))
        // The brush cuts edge (0, 0)–(1, 0); the result starts at (1, 0) and runs round through
        // (0, 1) back to (0, 0) as one open chain of four vertices.
        assertEquals(listOf(listOf(v(1.0, 0.0), v(1.0, 1.0), v(0.0, 1.0), v(0.0, 0.0)) to false),
            PlanWallErase.replacementChains(ring, listOf(v(0.5, -0.5), v(0.5, 0.5)), 0.1))
        // A vertex in reach wins over a nearer edge; the moving vertex itself is skipped; else the edge's foot.
        val other = line.copy(id = "o", vertices = listOf(v(0.0, 2.0), v(4.0, 2.0)))
        val walls = listOf(line, other)
        // For the point (1.2, 0.1), vertex (1, 0) is about 0.22 away and the edge foot (1.2, 0)
        // only 0.1, both within 0.5, yet the vertex is returned.
        assertEquals(v(1.0, 0.0), findWallSnapTarget(walls, "o", 1, 1.2, 0.1, 0.5, 0.5)?.position)
        // For (1.5, 0.2), the nearest vertices are about 0.54 away, beyond 0.3, so the edge foot
        // (1.5, 0), 0.2 away, is returned.
        assertEquals(WallSnapTarget.Edge("w", v(1.5, 0.0)), findWallSnapTarget(walls, "o", 1, 1.5, 0.2, 0.3, 0.3))
        // Moving vertex 3 of wall w itself is skipped, the next vertex (2, 0) is about 1 away, and
        // the edge radius is 0, so nothing is found.
        assertNull(findWallSnapTarget(walls, "w", 3, 3.0, 0.1, 0.3, 0.0))
        // With no wall in reach, the moved vertex snaps to a station within the station radius, else stays.
        val a0 = SurveyStation("s", "p", "A0", 2.0, 5.0, 0.0, false, false, null, 0)
        // Station A0 sits at easting 2, northing 5; the point (2.1, 5) is 0.1 from it, within 0.2,
        // and snaps onto it.
        assertEquals(v(2.0, 5.0), resolveMovedVertexPosition(2.1, 5.0, null, listOf(a0), true, 0.2))
        // At 0.5 from A0, beyond 0.2, the point stays where it is.
        assertEquals(v(2.5, 5.0), resolveMovedVertexPosition(2.5, 5.0, null, listOf(a0), true, 0.2))
        // A wall target, when given, wins over a station in reach.
        assertEquals(v(1.0, 0.0), resolveMovedVertexPosition(2.1, 5.0, WallSnapTarget.Edge("w", v(1.0, 0.0)), listOf(a0), true, 0.2))
    }
}
