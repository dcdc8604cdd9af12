/*
 * Exports the full profile as a PNG; any Exception from the export or from showResult is routed to
 * showError instead of propagating.
 */
package com.example.dalnetec.ui.importexport

import android.content.Context
import android.content.res.Resources
import com.example.dalnetec.ui.plansketch.SketchTracePngExport

suspend fun exportProfilePng(context: Context, resources: Resources) {
    try {
        val r = SketchTracePngExport.exportProfileFullPng(context)
        SketchTracePngExport.showResult(context, resources, r)
    } catch (e: Exception) {
        SketchTracePngExport.showError(context, resources, e)
    }
}
