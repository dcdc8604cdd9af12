/*
 * Exports the full plan as a PNG and shows the outcome; the showResult call runs only if the
 * export returns without throwing.
 */
package com.example.dalnetec.ui.importexport

import android.content.Context
import android.content.res.Resources
import com.example.dalnetec.ui.plansketch.SketchTracePngExport

suspend fun exportPlanPng(context: Context, resources: Resources) {
    try {
        val r = SketchTracePngExport.exportPlanFullPng(context)
        SketchTracePngExport.showResult(context, resources, r)
    } catch (e: Exception) {
        SketchTracePngExport.showError(context, resources, e)
    }
}
