/*
 * Registry of seven driver singletons. forKind returns the first driver whose kind matches, or
 * null when none does, so list order decides which driver wins if two share a kind.
 */
package com.example.dalnetec.disto

import com.example.dalnetec.data.SurveyFieldDeviceKind

object FieldDeviceDrivers {
    private val all: List<FieldDeviceDriver> = listOf(
        DistoSapBleDriver,
        DistoXbleUartDriver,
        Sap5BleDriver,
        Sap6BleDriver,
        BricBleDriver,
        CavwayBleDriver,
        SppDistoDriver
    )

    fun forKind(kind: SurveyFieldDeviceKind): FieldDeviceDriver? =
        all.firstOrNull { it.kind == kind }
}
