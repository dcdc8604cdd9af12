/*
 * Derives import project names from the cave's <Nom> element or from the file name, then makes
 * them unique against existing names case-insensitively; every result goes through the same
 * sanitizer.
 */
package com.example.dalnetec.data.survey

/** Project names for the VisualTopo import. */
object TroxImportNames {

    fun parseCaveName(documentUtf8: String): String? {
        // Looks only inside the first <Cavite> block, or in the whole document if there is none.
        val caviteBlock =
            Regex("<Cavite\\b[^>]*>.*?</Cavite>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
                .find(documentUtf8)?.value ?: documentUtf8
        val raw = Regex("<Nom>([^<]*)</Nom>", RegexOption.IGNORE_CASE)
            .find(caviteBlock)
            ?.groupValues
            ?.get(1)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return null
        return sanitizeProjectName(raw)
    }

    fun projectNameFromFileName(fileName: String): String {
        val base = fileName.substringAfterLast('/').substringAfterLast('\\')
        val stem = base.substringBeforeLast('.').trim()
        // Strips a trailing separator plus eight digits, optionally followed by _ and six more, so
        // "cave_12345678" becomes "cave".
        val stripped = stem.replace(Regex("[-_]\\d{8}(_\\d{6})?$"), "").trim()
        return sanitizeProjectName(stripped).ifEmpty { "Import VisualTopo" }
    }

    fun uniqueProjectName(baseName: String, existingNames: Collection<String>): String {
        val base = sanitizeProjectName(baseName)
        val taken = existingNames.map { it.trim().lowercase() }.toSet()
        if (base.lowercase() !in taken) return base
        var n = 2
        // Counts up from 2, so with "Cave" and "cave (2)" taken the result is "Cave (3)".
        while ("$base ($n)".lowercase() in taken) n++
        return "$base ($n)"
    }

    private fun sanitizeProjectName(raw: String): String =
        raw.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim().take(120)
}
