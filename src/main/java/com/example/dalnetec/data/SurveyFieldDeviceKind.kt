package com.example.dalnetec.data

/** Kind of field measuring device (chosen in Settings). */
enum class SurveyFieldDeviceKind {
    /** No device. */
    NONE,
    /** X310 (A3) — Bluetooth Classic SPP. */
    DISTO_X310_A3_SPP,
    /** DistoX (BLE). */
    DISTO_X_BLE,
    /** XBLE UART. */
    DISTO_XBLE_UART,
    /** BRIC 4 / 5. */
    BRIC_4_5,
    /** Cavway X1 (XBLE). */
    CAVWAY_X1_XBLE,
    /** SAP 5. */
    SAP_5,
    /** SAP 6. */
    SAP_6,
    ;

    /**
     * Persisted strings. Renaming one makes saved choices read back as DISTO_X_BLE.
     */
    val preferenceValue: String get() = when (this) {
        DISTO_X310_A3_SPP -> "disto_x310_a3_spp"
        DISTO_X_BLE -> "disto_x_ble"
        DISTO_XBLE_UART -> "disto_xble_uart"
        BRIC_4_5 -> "bric_4_5"
        CAVWAY_X1_XBLE -> "cavway_x1_xble"
        SAP_5 -> "sap_5"
        SAP_6 -> "sap_6"
        NONE -> "none"
    }

    /**
     * displayOrder lists entries by hand. A new entry must be added there too, or it is absent
     * from that list.
     */
    companion object {
        /**
         * Missing or unknown values default to DISTO_X_BLE, not NONE. Only the stored "none" gives
         * NONE.
         */
        fun fromRaw(raw: String?): SurveyFieldDeviceKind = when (raw) {
            "disto_x310_a3_spp" -> DISTO_X310_A3_SPP
            "disto_x_ble" -> DISTO_X_BLE
            "disto_xble_uart" -> DISTO_XBLE_UART
            "bric_4_5" -> BRIC_4_5
            "cavway_x1_xble" -> CAVWAY_X1_XBLE
            "sap_5" -> SAP_5
            "sap_6" -> SAP_6
            "none" -> NONE
            else -> DISTO_X_BLE
        }

        /** Order shown in Settings. */
        fun displayOrder(): List<SurveyFieldDeviceKind> = listOf(
            NONE,
            DISTO_X310_A3_SPP,
            DISTO_X_BLE,
            DISTO_XBLE_UART,
            BRIC_4_5,
            CAVWAY_X1_XBLE,
            SAP_5,
            SAP_6,
        )
    }
}
