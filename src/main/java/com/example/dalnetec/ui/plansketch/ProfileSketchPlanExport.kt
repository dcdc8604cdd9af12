/*
 * Gathers the current project's profile sketch polylines and layers from AppContainer, filters
 * them into a payload, and writes the SVG through writeProfileSurveySvgToPublicStorage. Failures
 * carry a message code: "no_project" is raised here and "empty_export" by the SVG writer, and
 * showError maps those codes to localized toasts, falling back to a generic message with the raw
 * text.
 */
package com.example.dalnetec.ui.plansketch

import android.content.Context
import android.content.res.Resources
import android.widget.Toast
import com.example.dalnetec.R
import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.data.TopoLayer
import com.example.dalnetec.data.TopoPolyline

object ProfileSketchPlanExport {

    suspend fun exportSurveySvg(
        context: Context,
        wallsOnly: Boolean = true,
        walls: List<TopoPolyline>? = null,
    ): String {
        // error() throws IllegalStateException with the message no_project, which showError
        // recognises.
        val projectId = AppContainer.projectRepository.currentProjectId.value
            ?: error("no_project")
        val projectName = PlanSketchPlanExport.resolveProjectName(projectId)
        val layerIds = AppContainer.topoRepository.ensureProfileSketchStrokeLayerIds()
        val payload = buildPayload(
            wallsOnly = wallsOnly,
            walls = walls,
            layerIds = layerIds,
            layers = AppContainer.topoRepository.layers.value,
            allPolylines = AppContainer.topoRepository.polylines.value,
        )
        return writeProfileSurveySvgToPublicStorage(
            context = context,
            projectName = projectName,
            payload = payload,
            wallsOnly = wallsOnly,
        )
    }

    fun showResult(context: Context, resources: Resources, path: String) {
        PlanSketchPlanExport.showResult(context, resources, path)
    }

    fun showError(context: Context, resources: Resources, e: Exception) {
        val message = when (e.message) {
            "no_project" -> resources.getString(R.string.plan_survey_svg_need_project)
            "empty_export" -> resources.getString(R.string.profile_survey_svg_empty)
            else -> resources.getString(R.string.profile_survey_svg_fail, e.message ?: "")
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    internal fun buildPayload(
        wallsOnly: Boolean,
        walls: List<TopoPolyline>?,
        layerIds: List<String>,
        layers: List<TopoLayer>,
        allPolylines: List<TopoPolyline>,
    ): ProfileSurveySvgPayload {
        // An explicit walls list replaces the repository polylines, but either one is still
        // filtered by the profile stroke layer ids below.
        val source = walls ?: allPolylines
        val profilePage = if (wallsOnly) {
            filterProfileExteriorWallPolylines(source, layerIds)
        } else {
            filterProfileWallPolylines(source, layerIds)
        }
        // Only walls-only output goes through wall preparation; the full export keeps the filtered
        // polylines as they are. The full layer list is passed on unfiltered so colours can be
        // looked up by layer id.
        val prepared = if (wallsOnly) {
            SurveySvgWallPrepare.prepareWalls(profilePage)
        } else {
            profilePage
        }
        return ProfileSurveySvgPayload(walls = prepared, layers = layers)
    }
}
