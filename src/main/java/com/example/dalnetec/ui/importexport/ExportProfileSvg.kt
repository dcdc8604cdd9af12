/*
 * Profile counterpart of the plan SVG export: calls exportSurveySvg with true, then shows the
 * result, or shows the error if either call throws.
 */
package com.example.dalnetec.ui.importexport

import android.content.Context
import android.content.res.Resources
import com.example.dalnetec.ui.plansketch.ProfileSketchPlanExport

suspend fun exportProfileSvg(context: Context, resources: Resources) {
    try {
        val r = ProfileSketchPlanExport.exportSurveySvg(context, true)
        ProfileSketchPlanExport.showResult(context, resources, r)
    } catch (e: Exception) {
        ProfileSketchPlanExport.showError(context, resources, e)
    }
}
