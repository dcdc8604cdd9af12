/*
 * Picks a field-device kind by position in a caller-supplied order and makes it the active kind.
 */
package com.example.dalnetec.ui.device

import android.content.Context
import com.example.dalnetec.data.SurveyFieldDeviceKind
import com.example.dalnetec.disto.switchSurveyFieldDeviceKind

internal suspend fun selectDeviceKindAt(
    context: Context,
    order: List<SurveyFieldDeviceKind>,
    index: Int,
) {
    // An index outside order's bounds throws before any switch is attempted.
    context.switchSurveyFieldDeviceKind(order[index])
}
