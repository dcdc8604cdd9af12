package com.example.dalnetec.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Names of the files and folders published in Documents/DalneTec/.
 */
object ExportFileNames {

    private val unsafeChars = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]")

    /** "plan" + "svg" gives "plan_20240131-154502.svg". */
    fun exportFileName(baseName: String, extension: String): String {
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())
        return "${baseName}_$stamp.$extension"
    }

    /** Project name made safe as a folder name; a blank name gives "_". */
    fun projectFolder(projectName: String): String = safeName(projectName)

    /** "Grotte A" + "A12" gives "Grotte A_A12_"; the two-digit index follows it. */
    fun terrainMediaPrefix(projectName: String?, depCode: String): String {
        val project = projectName?.takeIf { it.isNotBlank() }?.let { "${safeName(it)}_" }.orEmpty()
        return "$project${safeName(depCode)}_"
    }

    /** Prefix + two-digit index + extension, e.g. "Grotte A_A12_03.jpg". */
    fun terrainMediaFileName(projectName: String?, depCode: String, index: Int, extension: String): String =
        terrainMediaPrefix(projectName, depCode) + String.format(Locale.ROOT, "%02d", index) + "." + extension

    private fun safeName(raw: String): String =
        raw.replace(unsafeChars, "_").trim().trim('.').ifBlank { "_" }
}
