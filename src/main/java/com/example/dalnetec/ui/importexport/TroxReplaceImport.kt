/*
 * Follows the same read-then-report flow as importTroxFile, but hands the text to
 * importTroxReplacingSurveyNetwork instead of the new-project import, and passes no file name.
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

internal suspend fun replaceTroxFile(
    resources: Resources,
    context: Context,
    uri: Uri,
    status: MutableState<String?>
) {
    val text = withContext(Dispatchers.IO) {
        context.contentResolver.openInputStream(uri)?.use { stream ->
            stream.bufferedReader(Charsets.UTF_8).readText()
        }
    }
    // Null means the resolver gave no stream, so this returns before the repository is touched.
    if (text == null) {
        val msg = resources.getString(R.string.trox_import_fail, "lecture du fichier impossible")
        setImportStatus(status, msg)
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        return
    }
    val result = AppContainer.surveyRepository.importTroxReplacingSurveyNetwork(text)
    // Both branches reuse the new-project import's string resources, so the message does not say
    // which kind of import ran.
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
