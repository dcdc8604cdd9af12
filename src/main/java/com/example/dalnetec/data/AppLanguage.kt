/*
 * Maps the three UI languages to the short codes stored in preferences and back. fromRaw turns
 * null or any unknown code into FRENCH.
 */
package com.example.dalnetec.data

/** User-selectable UI language (FR / EN / ES). App defaults to French. */
enum class AppLanguage {
    FRENCH,
    ENGLISH,
    SPANISH,
    ;

    val localeTag: String
        get() = preferenceValue

    val preferenceValue: String
        get() = when (this) {
            FRENCH -> "fr"
            ENGLISH -> "en"
            SPANISH -> "es"
        }

    companion object {
        fun fromRaw(raw: String?): AppLanguage =
            when (raw) {
                "en" -> ENGLISH
                "es" -> SPANISH
                else -> FRENCH
            }
    }
}
