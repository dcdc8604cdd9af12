/*
 * Maps the three display modes to their stored strings and back. Null or unknown strings fall back
 * to DEFAULT.
 */
package com.example.dalnetec.data

/** Display mode: default, energy saving or dark. */
enum class DisplayMode {
    DEFAULT,
    ENERGY_SAVING,
    DARK,
    ;

    val preferenceValue: String
        get() = when (this) {
            DEFAULT -> "default"
            ENERGY_SAVING -> "energy_saving"
            DARK -> "dark"
        }

    /**
     * ENERGY_SAVING and DARK both force the dark UI; only DEFAULT leaves it unforced.
     */
    val forcesDarkUi: Boolean
        get() = this != DEFAULT

    companion object {
        fun fromRaw(raw: String?): DisplayMode =
            when (raw) {
                "energy_saving" -> ENERGY_SAVING
                "dark" -> DARK
                else -> DEFAULT
            }
    }
}
