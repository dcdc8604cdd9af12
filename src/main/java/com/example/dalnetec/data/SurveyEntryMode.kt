package com.example.dalnetec.data

/** Survey entry setting: PocketTopo or visual topo. An unknown value means visual topo. */
enum class SurveyEntryMode {
    POCKETOPO,
    VISUAL_TOPO,
    ;

    /**
     * Stored string. It must match fromRaw, or saved choices read back as VISUAL_TOPO.
     */
    val preferenceValue: String
        get() = when (this) {
            POCKETOPO -> "pocketopo"
            VISUAL_TOPO -> "visual_topo"
        }

    companion object {
        /**
         * Null (never saved) and unknown strings both give VISUAL_TOPO.
         */
        fun fromRaw(raw: String?): SurveyEntryMode = when (raw) {
            "pocketopo" -> POCKETOPO
            "visual_topo", null -> VISUAL_TOPO
            else -> VISUAL_TOPO
        }
    }
}
