/*
 * Builds a metre-scale plan SVG from the repositories' current walls, stations, shots and layers,
 * plus annotations unless walls-only, writes it to an app cache folder and publishes it under the
 * project name. exportSurveySvg returns the published string for showResult; showError turns known
 * failure messages into localized toasts.
 */
package com.example.dalnetec.ui.plansketch

import android.content.Context
import android.content.res.Resources
import android.widget.Toast
import com.example.dalnetec.R
import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.data.TopoPolyline
import com.example.dalnetec.storage.PublicExportStorage
import com.example.dalnetec.util.ExportFileNames
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PlanSketchPlanExport {

    /**
     * Looks the id up in the current project list only; an id missing from that list yields the
     * fixed name "DalneTec" instead of failing.
     */
    fun resolveProjectName(projectId: String): String =
        AppContainer.projectRepository.projects.value.find { it.id == projectId }?.name ?: "DalneTec"

    suspend fun exportSurveySvg(
        context: Context,
        wallsOnly: Boolean = true,
        walls: List<TopoPolyline>? = null,
    ): String = withContext(Dispatchers.IO) {
        // Throws IllegalStateException with message "no_project", the key showError matches to its
        // need-project text.
        val projectId = AppContainer.projectRepository.currentProjectId.value
            ?: error("no_project")
        val projectName = resolveProjectName(projectId)
        val strokeLayerIds = AppContainer.topoRepository.ensurePlanSketchStrokeLayerIds()
        // Caller-supplied walls skip both layer filters; otherwise the exterior-wall or all-wall
        // filter is chosen by wallsOnly.
        var wallPolylines = walls
            ?: if (wallsOnly) {
                filterPlanExteriorWallPolylines(
                    AppContainer.topoRepository.polylines.value,
                    strokeLayerIds,
                )
            } else {
                filterPlanWallPolylines(
                    AppContainer.topoRepository.polylines.value,
                    strokeLayerIds,
                )
            }
        // Runs on supplied walls too, so every walls-only export is prepared.
        if (wallsOnly) {
            wallPolylines = SurveySvgWallPrepare.prepareWalls(wallPolylines)
        }
        val stations = AppContainer.surveyRepository.stations.value
        val shots = AppContainer.surveyRepository.shots.value
        val annotations = if (wallsOnly) emptyList() else AppContainer.topoRepository.planSketchAnnotations.value
        val layers = AppContainer.topoRepository.layers.value
        val fileBase = if (wallsOnly) "plan-murs-m" else "plan-m"
        val fileName = ExportFileNames.exportFileName(fileBase, "svg")
        // mkdirs creates the cache folder on first use; the SVG is written there before being
        // published.
        val cacheDir = File(context.cacheDir, "export_cache").apply { mkdirs() }
        val out = File(cacheDir, fileName)
        val options = PlanSketchSurveySvg.Options(wallsOnly = wallsOnly)
        PlanSketchSurveySvg.writePlanSurveySvg(
            file = out,
            walls = wallPolylines,
            stations = stations,
            shots = shots,
            annotations = annotations,
            layers = layers,
            options = options,
            comments = SurveySvgComments.plan(context.resources),
        )
        PublicExportStorage.publishFile(context, out, fileName, "image/svg+xml", projectName)
    }

    fun showResult(context: Context, resources: Resources, path: String) {
        Toast.makeText(
            context,
            resources.getString(R.string.plan_sketch_export_done, path),
            Toast.LENGTH_LONG,
        ).show()
    }

    fun showError(context: Context, resources: Resources, e: Exception) {
        // Matches the exception message exactly; any other message, or none, falls into the
        // generic failure text with a null message shown as empty.
        val msg = when (e.message) {
            "no_project" -> resources.getString(R.string.plan_survey_svg_need_project)
            "empty_export" -> resources.getString(R.string.plan_survey_svg_empty)
            else -> resources.getString(R.string.plan_survey_svg_fail, e.message.orEmpty())
        }
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }
}
