/*
 * Writes a profile survey SVG into an "export_cache" folder under the app cache, then passes that
 * file to PublicExportStorage.publishFile under the same display name and returns whatever string
 * that call gives back. The whole sequence runs on the IO dispatcher, and the cached file has to
 * be fully written before it is published.
 */
package com.example.dalnetec.ui.plansketch

import android.content.Context
import com.example.dalnetec.storage.PublicExportStorage
import com.example.dalnetec.util.ExportFileNames
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun writeProfileSurveySvgToPublicStorage(
    context: Context,
    projectName: String,
    payload: ProfileSurveySvgPayload,
    wallsOnly: Boolean = true,
): String = withContext(Dispatchers.IO) {
    // The kind string picks the file name prefix, so walls-only and full exports get different
    // names.
    val kind = if (wallsOnly) "coupe-murs-m" else "coupe-m"
    val displayName = ExportFileNames.exportFileName(kind, "svg")
    val cacheDir = File(context.cacheDir, "export_cache").apply { mkdirs() }
    val out = File(cacheDir, displayName)
    ProfileSketchSurveySvg.writeProfileSurveySvg(
        file = out,
        walls = payload.walls,
        layers = payload.layers,
        options = ProfileSketchSurveySvg.Options(wallsOnly = wallsOnly),
        comments = SurveySvgComments.profile(context.resources),
    )
    PublicExportStorage.publishFile(
        context = context,
        sourceFile = out,
        displayName = displayName,
        mimeType = "image/svg+xml",
        projectName = projectName,
    )
}
