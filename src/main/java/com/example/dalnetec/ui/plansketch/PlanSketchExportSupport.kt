/*
 * Exports the plan survey SVG on the IO dispatcher. The file is first written into the
 * export_cache folder under the app cache, then handed to PublicExportStorage.publishFile with the
 * SVG mime type, and the function returns that call's result. The base file name depends on
 * whether only walls are exported.
 */
package com.example.dalnetec.ui.plansketch

import android.content.Context

import com.example.dalnetec.storage.PublicExportStorage
import com.example.dalnetec.util.ExportFileNames

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The `cache/export_cache` folder of exported files. */
const val PLAN_EXPORT_CACHE_DIR = "export_cache"

suspend fun writePlanSurveySvgToPublicStorage(
    context: Context,
    projectName: String,
    payload: PlanSurveySvgPayload,
): String = withContext(Dispatchers.IO) {
    // The same generated name serves for the cached file and for the published display name.
    val fileName = ExportFileNames.exportFileName(
        baseName = if (payload.wallsOnly) {
            "plan-murs-m"
        } else {
            "plan-m"
        },
        extension = "svg",
    )
    // mkdirs creates the staging folder on first use and leaves an existing folder as it is.
    val staging = java.io.File(context.cacheDir, PLAN_EXPORT_CACHE_DIR).apply { mkdirs() }
    val outFile = staging.resolve(fileName)
    PlanSketchSurveySvg.writePlanSurveySvg(
        file = outFile,
        walls = payload.walls,
        stations = payload.stations,
        shots = payload.shots,
        annotations = payload.annotations,
        layers = payload.layers,
        options = PlanSketchSurveySvg.Options(
            wallsOnly = payload.wallsOnly,
        ),
        comments = SurveySvgComments.plan(context.resources),
    )
    PublicExportStorage.publishFile(
        context = context,
        sourceFile = outFile,
        displayName = fileName,
        mimeType = "image/svg+xml",
        projectName = projectName,
    )
}
