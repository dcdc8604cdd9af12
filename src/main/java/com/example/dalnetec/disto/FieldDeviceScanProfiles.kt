/*
 * Builds the scan and bonded-device filters for each survey field-device kind and checks device
 * names against them. forKind picks a service UUID plus optional include, exclude or bonded name
 * patterns, and the accept functions apply those patterns to a scanned or bonded name. Several
 * kinds share one service UUID, so the name patterns are what tell them apart.
 */
package com.example.dalnetec.disto

import com.example.dalnetec.data.SurveyFieldDeviceKind
import com.example.dalnetec.data.SurveyFieldDeviceKind.BRIC_4_5
import com.example.dalnetec.data.SurveyFieldDeviceKind.CAVWAY_X1_XBLE
import com.example.dalnetec.data.SurveyFieldDeviceKind.DISTO_X310_A3_SPP
import com.example.dalnetec.data.SurveyFieldDeviceKind.DISTO_XBLE_UART
import com.example.dalnetec.data.SurveyFieldDeviceKind.DISTO_X_BLE
import com.example.dalnetec.data.SurveyFieldDeviceKind.NONE
import com.example.dalnetec.data.SurveyFieldDeviceKind.SAP_5
import com.example.dalnetec.data.SurveyFieldDeviceKind.SAP_6

import java.util.UUID

/**
 * Scan filters for each field-device kind.
 */
object FieldDeviceScanProfiles {

    /**
     * DISTO_X_BLE and SAP_6 share this UUID, so they are told apart only by SAP6_NAME_REGEX.
     */
    private val UUID_DISTO_SAP = UUID.fromString("137c4435-8a64-4bcb-93f1-3792c6bdc965")
    /**
     * SAP_5, DISTO_XBLE_UART and CAVWAY_X1_XBLE all share this UUID, so their name filters must
     * not overlap.
     */
    private val UUID_NORDIC_UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
    private val UUID_BRIC_MEAS = UUID.fromString("000058d0-0000-1000-8000-00805f9b34fb")

    /** Advertised names starting with SAP6_ or SAP_. */
    val SAP6_NAME_REGEX: Regex = Regex("(?i)^(SAP6_|SAP_)")

    /**
     * Case-insensitive and anchored at the start, so "shetland_7" matches but "My SAP5_7" does
     * not.
     */
    private val SAP5_NAME_REGEX: Regex = Regex("(?i)^(Shetland_|SAP5_)")

    /**
     * Unanchored, so the text may appear anywhere in the name.
     */
    private val DISTOXBLE_NAME_REGEX: Regex = Regex("(?i)DistoXBLE")

    /** Classic SPP bonded names. */
    private val SPP_BONDED_NAME_REGEX: Regex =
        Regex("(?i).*(disto|x310|a3|d3|d5).*")

    /**
     * Returns null only for NONE; every other kind gets a profile.
     */
    fun forKind(kind: SurveyFieldDeviceKind): FieldDeviceScanProfile? = when (kind) {
        NONE -> null

        // Same service as SAP6, but SAP6 names are excluded.
        DISTO_X_BLE ->
            FieldDeviceScanProfile(serviceUuid = UUID_DISTO_SAP, excludeNameRegex = SAP6_NAME_REGEX)

        // Accepts only SAP5-style names on the shared service.
        SAP_5 ->
            FieldDeviceScanProfile(serviceUuid = UUID_NORDIC_UART, includeNameRegex = SAP5_NAME_REGEX)

        SAP_6 ->
            FieldDeviceScanProfile(serviceUuid = UUID_DISTO_SAP, includeNameRegex = SAP6_NAME_REGEX)

        DISTO_XBLE_UART ->
            FieldDeviceScanProfile(serviceUuid = UUID_NORDIC_UART, includeNameRegex = DISTOXBLE_NAME_REGEX)

        // Accepts the shared service minus names claimed by SAP_5 and names starting with
        // DistoXBLE.
        CAVWAY_X1_XBLE ->
            FieldDeviceScanProfile(
                serviceUuid = UUID_NORDIC_UART,
                excludeNameRegex = Regex("(?i)^(Shetland_|SAP5_|DistoXBLE)"),
            )

        // No name pattern, so any advertised name, even a missing one, passes
        // acceptsAdvertisedName.
        BRIC_4_5 ->
            FieldDeviceScanProfile(serviceUuid = UUID_BRIC_MEAS)

        // No service UUID; only bonded names are filtered, as a substring match such as "DISTO
        // X310".
        DISTO_X310_A3_SPP ->
            FieldDeviceScanProfile(bondedNameRegex = SPP_BONDED_NAME_REGEX)
    }

    /**
     * A null regex accepts everything, while a null or blank name is rejected for any non-null
     * regex. The name is trimmed first, so " SAP6_12 " matches ^SAP6_.
     */
    fun deviceNameMatches(name: String?, regex: Regex?): Boolean {
        if (regex == null) return true
        val n = name?.trim().orEmpty()
        if (n.isEmpty()) return false
        return regex.containsMatchIn(n)
    }

    /**
     * A missing name fails any include pattern but passes any exclude pattern. For example, an
     * unnamed device is accepted for DISTO_X_BLE but rejected for SAP_6.
     */
    fun acceptsAdvertisedName(name: String?, profile: FieldDeviceScanProfile): Boolean {
        if (profile.includeNameRegex != null && !deviceNameMatches(name, profile.includeNameRegex)) {
            return false
        }
        if (profile.excludeNameRegex != null && deviceNameMatches(name, profile.excludeNameRegex)) {
            return false
        }
        return true
    }

    /**
     * A blank bonded name skips the bonded check, so an unnamed bonded device still reaches the
     * advertised-name filters.
     */
    fun acceptsBondedDevice(name: String?, profile: FieldDeviceScanProfile): Boolean {
        val bonded = profile.bondedNameRegex
        if (bonded != null) {
            val n = name?.trim().orEmpty()
            if (n.isNotEmpty() && !deviceNameMatches(n, bonded)) {
                return false
            }
        }
        return acceptsAdvertisedName(name, profile)
    }
}
