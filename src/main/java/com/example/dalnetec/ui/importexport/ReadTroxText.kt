/*
 * Reads a URI's content as UTF-8 text, or null if no stream opens.
 */
package com.example.dalnetec.ui.importexport

import android.content.Context
import android.net.Uri

suspend fun readTroxText(context: Context, uri: Uri): String? = context.contentResolver.openInputStream(uri)?.use { s ->
    s.bufferedReader(Charsets.UTF_8).readText()
}
