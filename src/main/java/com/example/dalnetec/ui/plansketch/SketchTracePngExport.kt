/*
 * Renders the current project's plan or profile sketch to a PNG and publishes it through
 * PublicExportStorage, returning the string that call gives back. Each export runs on
 * Dispatchers.IO and reads the current repository state. It keeps only the wall polylines on the
 * sketch's stroke layers and computes content bounds. It then sizes a canvas with
 * exportCanvasSizeForBounds, fits a viewport to those bounds, and passes everything to
 * PlanSketchExport. Failures are raised with the messages "no_project" or "empty_export", and
 * showError turns them into localized toasts.
 */
package com.example.dalnetec.ui.plansketch

import android.content.Context
import android.content.res.Resources
import android.widget.Toast

import androidx.compose.ui.geometry.Size

import com.example.dalnetec.R
import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.storage.PublicExportStorage
import com.example.dalnetec.util.ExportFileNames

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.math.max

/**
 * PNG export of the sketch (plan and profile).
 */
internal object SketchTracePngExport {
    /** Longest side of the PNG (px). */
    const val EXPORT_MAX_PX: Int = 2048

    /** Export canvas size: the longest side is [maxPx], the other at least 512 px. */
    internal fun exportCanvasSizeForBounds(bounds: PlanBounds, maxPx: Int = EXPORT_MAX_PX): Size {
        // Both extents are clamped to at least 2.0, so single-point or flat bounds never give a
        // zero or infinite aspect ratio.
        val rw = max(bounds.maxE - bounds.minE, 2.0)
        val rh = max(bounds.maxN - bounds.minN, 2.0)
        val aspect = rw / rh
        // Example: a span 100 wide and 25 tall gives aspect 4, so the canvas is 2048 × 512. At 200
        // × 25 the aspect is 8, the height of 256 is raised to 512, and the drawing no longer
        // fills the height exactly.
        return if (aspect >= 1.0) {
            val h = (maxPx / aspect).toFloat().coerceAtLeast(512f)
            Size(maxPx.toFloat(), h)
        } else {
            // Portrait case: a span 10 wide and 40 tall gives aspect 0.25, so the canvas is 512 ×
            // 2048.
            val w = (maxPx * aspect).toFloat().coerceAtLeast(512f)
            Size(w, maxPx.toFloat())
        }
    }

    /**
     * Requires a current project. The error messages "no_project" and "empty_export" are matched
     * literally in showError, so both places must stay in sync.
     */
    suspend fun exportPlanFullPng(context: Context): String = withContext(Dispatchers.IO) {
        val projectId = AppContainer.projectRepository.currentProjectId.value
            ?: error("no_project")
        val projectName = PlanSketchPlanExport.resolveProjectName(projectId)
        val strokeLayerIds =
            AppContainer.topoRepository.ensurePlanSketchStrokeLayerIds()
        // Only polylines that pass the filter against the plan stroke layer ids are drawn and
        // counted in the bounds.
        val polylines = filterPlanWallPolylines(AppContainer.topoRepository.polylines.value, strokeLayerIds)
        val stations = AppContainer.surveyRepository.stations.value
        val shots = AppContainer.surveyRepository.shots.value
        val annotations = AppContainer.topoRepository.planSketchAnnotations.value
        val layers = AppContainer.topoRepository.layers.value
        // A null result means there is nothing to draw, which is reported as "empty_export".
        val bounds = planContentBounds(stations, shots, polylines, annotations)
            ?: error("empty_export")
        val canvasSize = exportCanvasSizeForBounds(bounds)
        // The same canvasSize drives both the viewport fit and the PNG pixel size; using different
        // sizes would crop or offset the drawing.
        val vp = planViewportForBounds(canvasSize, bounds)
        val fileName = ExportFileNames.exportFileName("plan", "png")
        // The export_cache directory is created on demand and reused across exports; the file name
        // comes from ExportFileNames.
        val cache = File(context.cacheDir, "export_cache").apply { mkdirs() }
        val out = cache.resolve(fileName)
        PlanSketchExport.writePlanPng(
            file = out,
            widthPx = canvasSize.width.toInt(),
            heightPx = canvasSize.height.toInt(),
            worldCenterE = vp.worldCenterE,
            worldCenterN = vp.worldCenterN,
            scalePxPerM = vp.scalePxPerM,
            panPx = vp.panPx,
            walls = polylines,
            stations = stations,
            shots = shots,
            annotations = annotations,
            layers = layers,
        )
        PublicExportStorage.publishFile(context, out, fileName, "image/png", projectName)
    }

    /** Profile: survey skeleton, walls and annotations. */
    suspend fun exportProfileFullPng(context: Context): String = withContext(Dispatchers.IO) {
        // Same project precondition and error messages as the plan export.
        val projectId = AppContainer.projectRepository.currentProjectId.value
            ?: error("no_project")
        val projectName = PlanSketchPlanExport.resolveProjectName(projectId)
        val profileLayerIds =
            AppContainer.topoRepository.ensureProfileSketchStrokeLayerIds()
        val wallPolylines = filterProfileWallPolylines(AppContainer.topoRepository.polylines.value, profileLayerIds)
        val stations = AppContainer.surveyRepository.stations.value
        val shots = AppContainer.surveyRepository.shots.value
        val annotations = AppContainer.topoRepository.profileSketchAnnotations.value
        val layers = AppContainer.topoRepository.layers.value
        // The station map is built first because the legs, radials, wall dimensions and the
        // skeleton bounds are all derived from it.
        val profileById = surveyProfileStationMap(stations, shots)
        val skeletonLegs = surveyProfileLegSegments(shots, profileById)
        val skeletonRadials = surveyProfileRadialSegments(stations, shots, profileById)
        val skeletonDimensions = surveyProfileWallDimensions(shots, profileById)
        // Skeleton bounds are preferred. If they are null, the code falls back to the profile
        // stations, walls and annotations. Only when both are null does it fail with
        // "empty_export".
        val bounds = profileSkeletonBounds(profileById, skeletonLegs, skeletonRadials, skeletonDimensions)
            ?: profileSketchContentBounds(profileById.values.toList(), wallPolylines, annotations)
            ?: error("empty_export")
        val canvasSize = exportCanvasSizeForBounds(bounds)
        val vp = planViewportForBounds(canvasSize, bounds)
        val fileName = ExportFileNames.exportFileName("coupe", "png")
        val cache = File(context.cacheDir, "export_cache").apply { mkdirs() }
        val out = cache.resolve(fileName)
        // The viewport's E/N centre is passed as the S/Z centre, because the profile bounds are
        // fitted with the same plan viewport routine.
        PlanSketchExport.writeProfilePng(
            file = out,
            widthPx = canvasSize.width.toInt(),
            heightPx = canvasSize.height.toInt(),
            centerS = vp.worldCenterE,
            centerZ = vp.worldCenterN,
            scalePxPerM = vp.scalePxPerM,
            panPx = vp.panPx,
            profile = profileById.values.toList(),
            walls = wallPolylines,
            annotations = annotations,
            layers = layers,
            profileLegs = skeletonLegs,
            profileRadials = skeletonRadials,
            profileDimensions = skeletonDimensions,
            stationMap = profileById,
        )
        PublicExportStorage.publishFile(context, out, fileName, "image/png", projectName)
    }

    /**
     * Delegates to the plan export so both exports report success the same way.
     */
    fun showResult(context: Context, resources: Resources, path: String) {
        PlanSketchPlanExport.showResult(context, resources, path)
    }

    fun showError(context: Context, resources: Resources, e: Exception) {
        // Only the two exact messages get specific texts. Any other message, including a null one
        // shown as empty, is inserted into the generic failure string.
        val msg = when (e.message) {
            "no_project" -> resources.getString(R.string.plan_survey_svg_need_project)
            "empty_export" -> resources.getString(R.string.sketch_trace_png_empty)
            else ->
                resources.getString(R.string.sketch_trace_png_fail, e.message.orEmpty())
        }
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }
}
