/*
 * Reads a picked document as UTF-8 text off the main thread and passes it to the survey repository
 * to build a new project. The outcome is then reported twice: into a Compose state the caller
 * observes, and as a long Toast. setImportStatus is the single writer of that state and is shared
 * with the replace import.
 */
package com.example.dalnetec.ui.importexport

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.dalnetec.R
import com.example.dalnetec.data.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal fun setImportStatus(status: MutableState<String?>, value: String) {
    status.value = value
}

internal suspend fun importTroxFile(
    resources: Resources,
    context: Context,
    uri: Uri,
    status: MutableState<String?>
) {
    // Only the file read moves to the IO dispatcher; the repository call and the Toasts resume on
    // the caller's dispatcher.
    val text = withContext(Dispatchers.IO) {
        context.contentResolver.openInputStream(uri)?.use { stream ->
            stream.bufferedReader(Charsets.UTF_8).readText()
        }
    }
    if (text == null) {
        val msg = resources.getString(R.string.trox_import_fail, "lecture du fichier impossible")
        setImportStatus(status, msg)
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        return
    }
    // lastPathSegment can be null and is passed through unchanged.
    val result = AppContainer.surveyRepository.importTroxAsNewProject(text, uri.lastPathSegment)
    if (result.success) {
        val msg = resources.getString(R.string.trox_import_ok, result.message)
        setImportStatus(status, msg)
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    } else {
        val msg = resources.getString(R.string.trox_import_fail, result.message)
        setImportStatus(status, msg)
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }
}
