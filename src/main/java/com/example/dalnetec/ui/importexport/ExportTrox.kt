/*
 * Builds the survey's TROX XML, writes it as UTF-8 through PublicExportStorage, and reports the
 * value openExportStream returns via the status state and a long toast; any failure yields one
 * message on both channels.
 */
package com.example.dalnetec.ui.importexport

import android.content.Context
import android.content.res.Resources
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.dalnetec.R
import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.storage.PublicExportStorage
import com.example.dalnetec.util.ExportFileNames

suspend fun exportTrox(
    context: Context,
    resources: Resources,
    projectNameForFile: String?,
    status: MutableState<String?>,
) {
    try {
        // A null document becomes an exception carrying the trox_need_project text, so it ends in
        // the same failure branch.
        val xml =
            AppContainer.surveyRepository.exportTroxDocument()
                ?: throw IllegalStateException(resources.getString(R.string.trox_need_project))
        val name = ExportFileNames.exportFileName("carnet", "trox")
        val display =
            PublicExportStorage.openExportStream(
                context = context,
                displayName = name,
                mimeType = "application/xml",
                projectName = projectNameForFile,
            ) { w -> w.write(xml.toByteArray(Charsets.UTF_8)) }
        status.value = resources.getString(R.string.trox_export_ok_path, display)
        Toast.makeText(
            context,
            resources.getString(R.string.trox_export_ok_path, display),
            Toast.LENGTH_LONG,
        ).show()
    } catch (e: Exception) {
        // A null exception message is formatted as an empty string.
        val msg = resources.getString(R.string.trox_export_fail, e.message ?: "")
        status.value = msg
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }
}
