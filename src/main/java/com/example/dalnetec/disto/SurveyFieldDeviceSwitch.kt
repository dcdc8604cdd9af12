package com.example.dalnetec.disto

import android.content.Context

import com.example.dalnetec.data.SurveyFieldDeviceKind
import com.example.dalnetec.data.setSurveyFieldDeviceKind

/**
 * Drop any active GATT/SPP session, then persist the new field-device choice.
 */
suspend fun Context.switchSurveyFieldDeviceKind(kind: SurveyFieldDeviceKind) {
    // Disconnect first, so no link of the old kind outlives the switch.
    disconnectAllFieldDevices()
    setSurveyFieldDeviceKind(kind)
}
