/*
 * Exports a metre-scale plan SVG from lists handed in by the caller and reports the outcome with a
 * toast instead of returning it. Walls are filtered by layer, prepared when walls-only, written to
 * an app cache file on the IO dispatcher and then published under the current project's name;
 * project lookup, filtering and publishing stay on the caller's dispatcher.
 */
package com.example.dalnetec.ui.plansketch

import android.content.Context
import android.content.res.Resources
import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.data.PlanSketchAnnotation
import com.example.dalnetec.data.SurveyShot
import com.example.dalnetec.data.SurveyStation
import com.example.dalnetec.data.TopoLayer
import com.example.dalnetec.data.TopoPolyline
import com.example.dalnetec.storage.PublicExportStorage
import com.example.dalnetec.util.ExportFileNames
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Survey SVG export of the plan in metres (stations, shots, annotations). */
suspend fun runPlanSketchSurveySvgExport(
    context: Context,
    resources: Resources,
    wallsOnly: Boolean,
    walls: List<TopoPolyline>,
    stations: List<SurveyStation>,
    shots: List<SurveyShot>,
    annotations: List<PlanSketchAnnotation>,
    layers: List<TopoLayer>,
) {
    try {
        // A missing project aborts before any file is created.
        val projectId = AppContainer.projectRepository.currentProjectId.value ?: error("no_project")
        val projectName = PlanSketchPlanExport.resolveProjectName(projectId)
        val strokeLayerIds = AppContainer.topoRepository.ensurePlanSketchStrokeLayerIds()
        // Supplied walls always pass through a layer filter here: exterior walls only when
        // wallsOnly, otherwise all plan walls.
        var wallPolylines =
            if (wallsOnly) {
                filterPlanExteriorWallPolylines(walls, strokeLayerIds)
            } else {
                filterPlanWallPolylines(walls, strokeLayerIds)
            }
        if (wallsOnly) {
            wallPolylines = SurveySvgWallPrepare.prepareWalls(wallPolylines)
        }
        val fileBase = if (wallsOnly) "plan-murs-m" else "plan-m"
        val fileName = ExportFileNames.exportFileName(fileBase, "svg")
        val cacheDir = File(context.cacheDir, "export_cache").apply { mkdirs() }
        val out = File(cacheDir, fileName)
        val options = PlanSketchSurveySvg.Options(wallsOnly = wallsOnly)
        // Only the file write is moved to IO; annotations are dropped for walls-only output even
        // when the caller passed some.
        withContext(Dispatchers.IO) {
            PlanSketchSurveySvg.writePlanSurveySvg(
                file = out,
                walls = wallPolylines,
                stations = stations,
                shots = shots,
                annotations = if (wallsOnly) emptyList() else annotations,
                layers = layers,
                options = options,
                comments = SurveySvgComments.plan(context.resources),
            )
        }
        // The returned path goes straight into the success toast.
        val path = PublicExportStorage.publishFile(context, out, fileName, "image/svg+xml", projectName)
        PlanSketchPlanExport.showResult(context, resources, path)
    } catch (e: CancellationException) {
        // A cancelled caller (the screen left) is no export failure: the cancellation goes on.
        throw e
    } catch (e: Exception) {
        // Any other failure, including the "no_project" error above, ends in a toast instead of
        // propagating.
        PlanSketchPlanExport.showError(context, resources, e)
    }
}
