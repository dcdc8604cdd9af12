/*
 * Builds one legbook row for the shot at index, turning its station ids into display codes and
 * handing them to LegbookRow.
 */
package com.example.dalnetec.ui.survey

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.dalnetec.R
import com.example.dalnetec.data.SurveyEntryMode
import com.example.dalnetec.data.SurveyShot
import com.example.dalnetec.data.SurveyStation

@Composable
fun LazyItemScope.SurveyLegbookItem(
    index: Int,
    items: List<SurveyShot>,
    byId: Map<String, SurveyStation>,
    entryMode: SurveyEntryMode,
    onShotRowClick: (String) -> Unit,
) {
    val shot = items[index]
    val radialShort = stringResource(R.string.stations_shot_radial_short)
    // A station id missing from byId shows a dash rather than failing.
    val fromCode = byId[shot.fromStationId]?.code ?: "—"
    val toCode = if (shot.toStationId != null) {
        byId[shot.toStationId]?.code ?: "—"
    } else {
        // A radial shot has no arrival station, so it shows its virtual code if one is set and
        // otherwise a short localized label.
        shot.radialVirtualArrivalCode?.takeIf { it.isNotBlank() } ?: radialShort
    }
    // The flag is true only in VISUAL_TOPO mode for shots with a real arrival station. A row click
    // reports the departure station id, not the shot.
    LegbookRow(
        shot,
        fromCode,
        toCode,
        entryMode == SurveyEntryMode.VISUAL_TOPO && shot.toStationId != null,
        { onShotRowClick(shot.fromStationId) },
    )
}
