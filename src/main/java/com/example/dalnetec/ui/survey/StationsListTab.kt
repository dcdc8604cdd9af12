/*
 * Shows the project's stations as a scrolling list of cards. Each card holds the code row from
 * StationCodeWithBadges and a coordinates line from stationCoordsLine, and a tap anywhere on the
 * card passes the station id to onOpenStationDetail. The two helpers are internal so other screens
 * in this package can reuse them. Coordinates go through formatSurveyNumber, so they always have a
 * dot and two decimals.
 */
package com.example.dalnetec.ui.survey

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.dalnetec.R
import com.example.dalnetec.data.SurveyStation

/** Stations of the project with their badges and computed coordinates; a tap opens the detail. */
@Composable
internal fun StationsListTab(
    stations: List<SurveyStation>,
    onOpenStationDetail: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Keys must be unique: two stations with the same id make the lazy list throw. Keying by
        // id keeps each card's state when stations are inserted or reordered.
        items(stations, key = { it.id }) { station ->
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onOpenStationDetail(station.id) }
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    StationCodeWithBadges(station)
                    Text(
                        text = stationCoordsLine(station),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}

@Composable
internal fun StationCodeWithBadges(station: SurveyStation) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(station.code, style = MaterialTheme.typography.titleMedium)
        // The two badges are independent, so a station that is both reference and locked shows
        // both, reference first.
        if (station.isReference) {
            Text(
                stringResource(R.string.stations_badge_ref),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary
            )
        }
        if (station.positionLocked) {
            Text(
                stringResource(R.string.stations_badge_locked),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.tertiary
            )
        }
    }
}

/**
 * This is composable only because stringResource reads the current configuration, so it can be
 * called only during composition. Easting 1234.5 is passed to the format string as "1234.50".
 */
@Composable
internal fun stationCoordsLine(station: SurveyStation): String =
    stringResource(
        R.string.stations_coords_line,
        formatSurveyNumber(station.eastingM),
        formatSurveyNumber(station.northingM),
        formatSurveyNumber(station.altitudeM)
    )
