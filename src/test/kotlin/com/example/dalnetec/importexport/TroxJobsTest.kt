/*
 * Exercises TROX import, replacement and export through MainActivity's import/export screen, plus
 * the wall SVG and sketch PNG exports and direct calls to the TROX parsing and naming helpers.
 * FreshApp gives each test new repositories and a media folder before the activity starts, and
 * most tests first import TROX_A through the menu. The file chooser is answered by a Robolectric
 * shadow result, and outcomes are checked in AppContainer's repositories and in files found under
 * the media folder. UI work is asynchronous, so the helpers poll semantics nodes or files for up
 * to 60 s.
 */
package com.example.dalnetec.importexport

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.dalnetec.MainActivity
import com.example.dalnetec.R
import com.example.dalnetec.FreshApp
import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.data.TopoVertex
import com.example.dalnetec.data.survey.TroxImportNames
import com.example.dalnetec.data.survey.TroxSurveyDocument
import java.io.File
import javax.imageio.ImageIO
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode lets the PNG exports draw real pixels, which assertPngNotBlank then
 * samples.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TroxJobsTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    /** The repositories and the work database are process-wide: fresh ones on this test's files before the app starts. */
    private val fresh = FreshApp(withMedia = true)
    private val media get() = fresh.media

    /**
     * RuleChain makes fresh the outer rule, so it sets up before the activity rule launches
     * MainActivity and tears down after it.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(fresh).around(rule)

    private val survey get() = AppContainer.surveyRepository
    private val projects get() = AppContainer.projectRepository

    /**
     * Resolves a string resource, with format arguments, from the running activity, so the tests
     * match the texts the UI shows.
     */
    private fun text(id: Int, vararg args: Any) = rule.activity.getString(id, *args)

    /**
     * Passes as soon as any node's text contains t, and fails after 60 s.
     */
    private fun waitForText(t: String) = rule.waitUntil(60_000) {
        rule.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Scrolls to the item first, because a click on a node outside the visible area would not
     * reach it.
     */
    private fun tap(id: Int) = rule.onNodeWithText(text(id)).performScrollTo().performClick()

    private fun troxFile(name: String, body: String) = File(rule.activity.cacheDir, name).apply { writeText(body) }

    private fun openImportExport() {
        waitForText(text(R.string.home_welcome_subtitle))
        rule.onNodeWithContentDescription(text(R.string.menu_overflow)).performClick()
        rule.onNodeWithText(text(R.string.menu_import_export)).performClick()
        waitForText(text(R.string.trox_export))
    }

    /** Confirms the dialog, then answers the file chooser with [file]. */
    private fun pick(confirm: Int, file: File) {
        rule.onNodeWithText(text(confirm)).performClick()
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        val started = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        // The result is delivered on the UI thread, as if the user had picked the file, with its
        // file Uri as the intent data.
        rule.runOnUiThread { shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
    }

    /**
     * Goes from the home screen through the overflow menu, imports TROX_A as essai.trox and waits
     * for the success message.
     */
    private fun importA() {
        openImportExport()
        tap(R.string.trox_import)
        pick(R.string.import_confirm_choose_file, troxFile("essai.trox", TROX_A))
        waitForText(text(R.string.trox_import_ok, ""))
    }

    /** Waits for [cond], else fails with the texts on screen. */
    private fun until(cond: () -> Boolean) = runCatching { rule.waitUntil(60_000, cond) }.onFailure {
        val texts = rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().mapNotNull { it.config.getOrNull(SemanticsProperties.Text) }
        throw AssertionError("timed out; screen: $texts")
    }

    /** The exported file whose name starts with [prefix], once [readable] reads it. */
    private fun exported(prefix: String, ext: String, readable: (File) -> Unit): File {
        fun file() = media.walkTopDown().firstOrNull { it.isFile && it.name.startsWith(prefix) && it.name.endsWith(ext) }
        until { file()?.let { runCatching { readable(it) }.isSuccess } == true }
        return file()!!
    }

    /**
     * Sorted so the comparisons do not depend on the order the repository keeps stations in.
     */
    private fun codes() = survey.stations.value.map { it.code }.sorted()

    @Test
    fun f2ImportsATroxFileAsTheNewCurrentProject() {
        importA()
        // The import adds a second project beside the one the app starts with, and that new
        // project becomes current.
        assertEquals(2, projects.projects.value.size)
        assertEquals("Grotte Essai", projects.projects.value.single { it.id == projects.currentProjectId.value }.name)
        assertEquals(listOf("A0", "A1", "A2", "A3"), codes())
        // TROX_A has five Visee lines, but the zero-length A0-to-A0 line gives no shot, which
        // leaves three legs and one splay.
        assertEquals(4, survey.shots.value.size)
        val a1 = survey.stations.value.single { it.code == "A1" }
        // 5.20 m at 45° azimuth and -10° slope from A0 at the origin.
        assertEquals(3.621, a1.eastingM, 0.01)
        assertEquals(3.621, a1.northingM, 0.01)
        // 5.20 × sin(-10°) ≈ -0.903.
        assertEquals(-0.903, a1.altitudeM, 0.01)
        // The splay has no Arr attribute, so its shot has no target station.
        val splay = survey.shots.value.single { it.toStationId == null }
        assertEquals(2.10, splay.lengthM, 1e-9)
    }

    @Test
    fun f2RefusesAFileThatIsNotTroxAndMakesNoProject() {
        importA()
        val before = projects.projects.value.size
        tap(R.string.trox_import)
        pick(R.string.import_confirm_choose_file, troxFile("notes.txt", "Ceci n'est pas un fichier TROX.\n"))
        waitForText(text(R.string.trox_import_fail, ""))
        // A file rejected as non-TROX leaves the project count unchanged.
        assertEquals(before, projects.projects.value.size)
    }

    @Test
    fun f1ExportsTheCurrentProjectAsTroxThatReadsBackTheSame() {
        importA()
        tap(R.string.trox_export)
        waitForText(text(R.string.trox_export_ok_path, ""))
        // Exactly one carnet_*.trox must have been written, in a folder under Documents/DalneTec/.
        val file = media.walkTopDown().single { it.isFile && it.name.startsWith("carnet_") && it.name.endsWith(".trox") }
        assertTrue(file.parentFile!!.path.contains("Documents/DalneTec/"))
        val back = TroxSurveyDocument.parse(file.readText()).legs
        val given = TroxSurveyDocument.parse(TROX_A).legs
        // The from/to pairs are compared first, because zip would otherwise hide a leg count
        // mismatch by stopping at the shorter list.
        assertEquals(given.map { it.fromCode to it.toCode }, back.map { it.fromCode to it.toCode })
        // Lengths, angles and the four passage dimensions must each round-trip within 0.005; every
        // TROX_A leg has them all, so the !! cannot fail.
        given.zip(back).forEach { (a, b) ->
            listOf(a.lengthM to b.lengthM, a.azimuthDeg to b.azimuthDeg, a.clinoDeg to b.clinoDeg, a.gM to b.gM, a.dM to b.dM, a.hM to b.hM, a.bM to b.bM)
                .forEach { (x, y) -> assertEquals(x!!, y!!, 0.005) }
        }
        assertEquals("Grotte Essai", TroxImportNames.parseCaveName(file.readText()))
    }

    @Test
    fun f3ReplacesTheCurrentNetworkAfterConfirmation() {
        importA()
        val current = projects.currentProjectId.value
        val count = projects.projects.value.size
        tap(R.string.trox_import_replace)
        waitForText(text(R.string.trox_import_replace_confirm_message, "Grotte Essai"))
        pick(R.string.trox_import_replace_confirm, troxFile("second.trox", TROX_B))
        // The replacement finishes asynchronously, so the test waits until B0 is the first sorted
        // code.
        until { codes().firstOrNull() == "B0" }
        assertEquals(current, projects.currentProjectId.value)
        assertEquals(count, projects.projects.value.size)
        assertEquals(listOf("B0", "B1", "B2"), codes())
        // 10 m at -45° from B0 drops 10 × sin 45° ≈ 7.071 m.
        assertEquals(-7.071, survey.stations.value.single { it.code == "B1" }.altitudeM, 0.01)
    }

    /**
     * Adds a three-vertex wall to the first plan layer and one to the first profile layer, so the
     * wall and sketch exports have content to draw.
     */
    private fun importWithWalls() {
        importA()
        runBlocking {
            val topo = AppContainer.topoRepository
            val plan = topo.ensurePlanSketchStrokeLayerIds().first()
            topo.addWallPolyline(plan, listOf(TopoVertex(0.0, -1.0), TopoVertex(4.0, 3.0), TopoVertex(2.0, 9.0)), 3f, true)
            val profile = topo.ensureProfileSketchStrokeLayerIds().first()
            topo.addProfileWallPolyline(profile, listOf(TopoVertex(1.0, 0.0), TopoVertex(2.0, 5.0), TopoVertex(0.0, 12.0)), 3f, true)
        }
    }

    /**
     * Parses the file as XML, so a truncated file fails, and requires an svg root with at least
     * one path or polyline.
     */
    private fun assertSvgWithPaths(file: File) {
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
        assertEquals("svg", doc.documentElement.tagName)
        assertTrue(doc.getElementsByTagName("path").length + doc.getElementsByTagName("polyline").length > 0)
    }

    /** The closed wall's path comes back to its first vertex. */
    private fun assertSvgWithAClosedPath(file: File) {
        assertSvgWithPaths(file)
        val paths = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("path")
        // An SVG path closed with the close-path command ends its d data with Z.
        assertTrue((0 until paths.length).any { (paths.item(it) as org.w3c.dom.Element).getAttribute("d").endsWith("Z") })
    }

    /**
     * Samples every fourth pixel in each direction; more than one distinct colour means the image
     * is not a single flat fill.
     */
    private fun assertPngNotBlank(file: File) {
        val image = ImageIO.read(file)
        val colours = HashSet<Int>()
        for (x in 0 until image.width step 4) for (y in 0 until image.height step 4) colours += image.getRGB(x, y)
        assertTrue(colours.size > 1)
    }

    @Test
    fun f4ExportsThePlanWallsAsSvg() {
        importWithWalls()
        tap(R.string.plan_survey_svg_export_plan_walls)
        exported("plan-murs-m", ".svg", ::assertSvgWithAClosedPath)
    }

    @Test
    fun f5ExportsTheProfileWallsAsSvg() {
        importWithWalls()
        tap(R.string.profile_survey_svg_export_profile_walls)
        exported("coupe-murs-m", ".svg", ::assertSvgWithAClosedPath)
    }

    @Test
    fun f6ExportsTheFullPlanAsPng() {
        importWithWalls()
        tap(R.string.sketch_trace_png_export_plan)
        exported("plan_", ".png", ::assertPngNotBlank)
    }

    @Test
    fun f7ExportsTheFullProfileAsPng() {
        importWithWalls()
        tap(R.string.sketch_trace_png_export_profile)
        exported("coupe_", ".png", ::assertPngNotBlank)
    }

    @Test
    fun parsingReadsVisualTopoValuesAndReportsBadLines() {
        val ok = TroxSurveyDocument.parse(
            """<Visee Dep="A" Arr="A" Long="0.00" Az="0.00" Pte="0.00" />
              |<Visee Dep="A" Arr="B" Long="3,50" Az="10" Pte="-5" G="*" D="-1" H="2,5" B="0" />
              |<Visee Dep="B" Arr="*" Long="1" Az="2" Pte="3" />""".trimMargin(),
        )
        assertTrue(ok.ok)
        assertEquals(2, ok.legs.size)
        assertEquals(3.5, ok.legs[0].lengthM, 0.0)
        assertNull(ok.legs[0].gM)
        assertNull(ok.legs[0].dM)
        assertEquals(2.5, ok.legs[0].hM!!, 0.0)
        assertEquals(0.0, ok.legs[0].bM!!, 0.0)
        assertNull(ok.legs[1].toCode)
        // Each bad line gives its own error: the non-numeric Long, and the empty Dep.
        val bad = TroxSurveyDocument.parse("<Visee Dep=\"A\" Arr=\"B\" Long=\"x\" Az=\"1\" Pte=\"1\" />\n<Visee Dep=\"\" Long=\"1\" />")
        assertFalse(bad.ok)
        assertEquals(2, bad.errors.size)
        // An XML document with no Visee lines does not parse as ok.
        assertFalse(TroxSurveyDocument.parse("<html>rien</html>").ok)
    }

    @Test
    fun aRejectedLegLeavesTheNetworkAsItWas() {
        importA()
        runBlocking {
            listOf(
                """<Visee Dep="B0" Arr="B1" Long="0.5" Az="10" Pte="95" />""",
                """<Visee Dep="B0" Arr="B1" Long="12000" Az="10" Pte="5" />""",
            ).forEach { leg ->
                val r = survey.importTroxReplacingSurveyNetwork("<Visee Dep=\"B0\" Arr=\"B2\" Long=\"1\" Az=\"1\" Pte=\"1\" />\n$leg")
                assertFalse(r.success)
            }
        }
        assertEquals(listOf("A0", "A1", "A2", "A3"), codes())
    }

    @Test
    fun importedProjectNamesStayUnique() {
        // Existing names are compared case-insensitively and trimmed, so "grotte" and " Grotte (2)
        // " take the first two numbers and the next free one is (3).
        assertEquals("Grotte (3)", TroxImportNames.uniqueProjectName("Grotte", listOf("grotte", " Grotte (2) ")))
        // The directory, the .trox extension and the trailing underscore-separated numeric parts
        // are removed, leaving the base name.
        assertEquals("cave", TroxImportNames.projectNameFromFileName("/x/cave_20240601_101010.trox"))
        // A slash in the cave name becomes an underscore in the project name.
        assertEquals("a_b", TroxImportNames.parseCaveName("<Cavite><Nom>a/b</Nom></Cavite>"))
        importA()
        tap(R.string.trox_import)
        pick(R.string.import_confirm_choose_file, troxFile("essai.trox", TROX_A))
        // Importing the same cave a second time gives it the next free suffix.
        waitForText("Grotte Essai (2)")
    }

    private companion object {
        /**
         * Four stations in a chain from A0, one splay from A2, and one decimal-comma length
         * (3,80), all inside Mesures and Param.
         */
        const val TROX_A = """<?xml version="1.0" encoding="UTF-8" standalone="no"?>
<VisualTopo>
	<Cavite>
		<Nom>Grotte Essai</Nom>
	</Cavite>
	<Mesures>
		<Param InstrDist="Deca" UnitDir="Degd" InstrPte="Clino" UnitPte="Degd" Declin="0.0000">
			<Visee Dep="A0" Arr="A0" Long="0.00" Az="0.00" Pte="0.00" G="1.00" D="1.00" H="1.00" B="1.00" Ref="1" Suiv="2" />
			<Visee Dep="A0" Arr="A1" Long="5.20" Az="45.00" Pte="-10.00" G="1.20" D="0.80" H="2.00" B="0.50" />
			<Visee Dep="A1" Arr="A2" Long="7.35" Az="120.50" Pte="5.00" G="0.60" D="1.10" H="1.50" B="0.30" />
			<Visee Dep="A2" Arr="A3" Long="3,80" Az="200.00" Pte="-25.00" G="2.00" D="2.50" H="3.00" B="1.00" />
			<Visee Dep="A2" Long="2.10" Az="300.00" Pte="12.00" G="1.00" D="1.00" H="1.00" B="1.00" />
		</Param>
	</Mesures>
</VisualTopo>
"""
        /**
         * The Visee lines sit directly under VisualTopo, without Mesures or Param, and the import
         * still reads them.
         */
        const val TROX_B = """<VisualTopo><Cavite><Nom>Gouffre Second</Nom></Cavite>
<Visee Dep="B0" Arr="B1" Long="10.00" Az="90.00" Pte="-45.00" G="0.50" D="0.50" H="4.00" B="0.20" />
<Visee Dep="B1" Arr="B2" Long="6.50" Az="180.00" Pte="-60.00" G="1.50" D="1.00" H="2.00" B="0.40" />
</VisualTopo>
"""
    }
}
