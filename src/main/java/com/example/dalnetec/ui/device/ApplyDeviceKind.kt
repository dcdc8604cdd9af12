/*
 * Delegates the switch of the active survey field-device kind to the context's
 * switchSurveyFieldDeviceKind helper.
 */
package com.example.dalnetec.ui.device

import android.content.Context
import com.example.dalnetec.data.SurveyFieldDeviceKind
import com.example.dalnetec.disto.switchSurveyFieldDeviceKind

internal suspend fun applyDeviceKind(context: Context, next: SurveyFieldDeviceKind) {
    context.switchSurveyFieldDeviceKind(next)
}
