/*
 * Makes the field-device kind at a given position in an ordered list the active kind.
 */
package com.example.dalnetec.ui.device

import android.content.Context
import com.example.dalnetec.data.SurveyFieldDeviceKind
import com.example.dalnetec.disto.switchSurveyFieldDeviceKind

private suspend fun switchOrderedDeviceKindFromList(
    context: Context,
    order: List<SurveyFieldDeviceKind>,
    index: Int,
) {
    // The index must be within the bounds of order, or the lookup throws before any switch.
    val next = order[index]
    context.switchSurveyFieldDeviceKind(next)
}
