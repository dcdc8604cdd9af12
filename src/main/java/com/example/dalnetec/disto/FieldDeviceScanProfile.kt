package com.example.dalnetec.disto

import java.util.UUID

/** Scan and bonded-device filters for one field-device kind. */
data class FieldDeviceScanProfile(
    val serviceUuid: UUID? = null,
    val includeNameRegex: Regex? = null,
    val excludeNameRegex: Regex? = null,
    val bondedNameRegex: Regex? = null,
)
