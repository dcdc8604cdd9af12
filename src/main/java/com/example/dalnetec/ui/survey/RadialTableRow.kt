/*
 * Models one radial-table row as either a saved SurveyShot or a PendingRadialDraft.
 */
package com.example.dalnetec.ui.survey

import com.example.dalnetec.data.SurveyShot

internal sealed class RadialTableRow {
    data class Saved(val shot: SurveyShot) : RadialTableRow()
    data class Pending(val draft: PendingRadialDraft) : RadialTableRow()
}
