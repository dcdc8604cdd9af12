/*
 * Exports the plan survey as SVG, passing true as the second argument, and shows either the
 * returned result or the caught exception.
 */
package com.example.dalnetec.ui.importexport

import android.content.Context
import android.content.res.Resources
import com.example.dalnetec.ui.plansketch.PlanSketchPlanExport

suspend fun exportPlanSvg(context: Context, resources: Resources) {
    try {
        val r = PlanSketchPlanExport.exportSurveySvg(context, true)
        PlanSketchPlanExport.showResult(context, resources, r)
    } catch (e: Exception) {
        PlanSketchPlanExport.showError(context, resources, e)
    }
}
