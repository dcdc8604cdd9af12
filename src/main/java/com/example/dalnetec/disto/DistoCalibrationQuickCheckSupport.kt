/*
 * Lists the device kinds that offer the calibration quick check, returning false for every other
 * kind.
 */
package com.example.dalnetec.disto

import com.example.dalnetec.data.SurveyFieldDeviceKind

internal fun SurveyFieldDeviceKind.supportsDistoCalibrationQuickCheck(): Boolean = when (this) {
    SurveyFieldDeviceKind.DISTO_X_BLE,
    SurveyFieldDeviceKind.DISTO_XBLE_UART,
    SurveyFieldDeviceKind.DISTO_X310_A3_SPP,
    SurveyFieldDeviceKind.SAP_5,
    SurveyFieldDeviceKind.SAP_6,
    -> true
    else -> false
}
