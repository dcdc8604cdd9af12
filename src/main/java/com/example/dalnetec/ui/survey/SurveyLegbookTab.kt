/*
 * Draws the legbook as a table, with a header row above one row per shot. Station ids are looked
 * up in a map built from stations, and each row is handed to SurveyLegbookItem. entryMode picks
 * the intro text and whether the four profile columns appear. Header and rows share LegbookCell
 * and the two width constants, so a column keeps its width from top to bottom.
 */
package com.example.dalnetec.ui.survey

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.dalnetec.R
import com.example.dalnetec.data.SurveyEntryMode
import com.example.dalnetec.data.SurveyShot
import com.example.dalnetec.data.SurveyStation
import java.util.Locale

/**
 * A column's header and its values must use the same width constant, or the columns drift apart.
 */
private val LegbookCodeWidth = 64.dp
private val LegbookValueWidth = 56.dp

/** Survey numbers are always written with a dot, whatever the device locale. */
internal fun formatSurveyNumber(value: Double, decimals: Int = 2): String =
    String.format(Locale.ROOT, "%.${decimals}f", value)

/**
 * One row per shot, in repository order. VISUAL_TOPO adds the four profile columns; cells have
 * fixed widths so rows without profile values stay aligned, and the table scrolls sideways.
 */
@Composable
fun SurveyLegbookTab(
    stations: List<SurveyStation>,
    shots: List<SurveyShot>,
    onOpenStationDetail: (String) -> Unit,
    entryMode: SurveyEntryMode,
    modifier: Modifier = Modifier,
) {
    // remember compares stations by equality, so the map is rebuilt only when the list content
    // changes. If two stations share an id, associateBy keeps the last one.
    val byId = remember(stations) { stations.associateBy { it.id } }
    Column(modifier = modifier) {
        Text(
            text = stringResource(
                if (entryMode == SurveyEntryMode.POCKETOPO) R.string.stations_legbook_intro_pocketopo
                else R.string.stations_legbook_intro
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
        )
        // weight(1f) gives the table the height left below the intro. The horizontal scroll wraps
        // both the header and the list, so they slide sideways together.
        Column(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState())
        ) {
            Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
                LegbookCell(stringResource(R.string.stations_legbook_col_dep), LegbookCodeWidth, header = true)
                LegbookCell(stringResource(R.string.stations_legbook_col_arr), LegbookCodeWidth, header = true)
                LegbookCell(stringResource(R.string.stations_legbook_col_long), LegbookValueWidth, header = true)
                LegbookCell(stringResource(R.string.stations_legbook_col_az), LegbookValueWidth, header = true)
                LegbookCell(stringResource(R.string.stations_legbook_col_pte), LegbookValueWidth, header = true)
                // These extra header cells must appear exactly when rows are drawn with
                // showProfile true; otherwise headers and values no longer line up.
                if (entryMode == SurveyEntryMode.VISUAL_TOPO) {
                    LegbookCell(stringResource(R.string.stations_legbook_col_lg), LegbookValueWidth, header = true)
                    LegbookCell(stringResource(R.string.stations_legbook_col_ld), LegbookValueWidth, header = true)
                    LegbookCell(stringResource(R.string.stations_legbook_col_ht), LegbookValueWidth, header = true)
                    LegbookCell(stringResource(R.string.stations_legbook_col_bs), LegbookValueWidth, header = true)
                }
            }
            // The list takes the height under the header, so the header stays in place while shots
            // scroll vertically.
            LazyColumn(modifier = Modifier.weight(1f)) {
                // Items are addressed by index so the row code receives the whole list. Shot ids
                // must be unique, since they are the keys.
                items(shots.size, key = { shots[it].id }) { index ->
                    SurveyLegbookItem(index, shots, byId, entryMode, onOpenStationDetail)
                }
            }
        }
    }
}

/** A tap anywhere on the row opens the departure station. */
@Composable
fun LegbookRow(
    shot: SurveyShot,
    fromCode: String,
    toCode: String,
    showProfile: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        LegbookCell(fromCode, LegbookCodeWidth)
        LegbookCell(toCode, LegbookCodeWidth)
        LegbookCell(formatSurveyNumber(shot.lengthM), LegbookValueWidth)
        // Angles keep one decimal and lengths two: 123.456 becomes "123.5", and 12.3 becomes
        // "12.30".
        LegbookCell(formatSurveyNumber(shot.azimuthDeg, 1), LegbookValueWidth)
        LegbookCell(formatSurveyNumber(shot.clinoDeg, 1), LegbookValueWidth)
        // The order lg, ld, ht, bs matches the header columns LG, LD, HT, BS.
        if (showProfile) {
            // A profile distance that was not measured shows as an empty cell.
            listOf(shot.lgM, shot.ldM, shot.htM, shot.bsM).forEach { value ->
                LegbookCell(value?.let { formatSurveyNumber(it) }.orEmpty(), LegbookValueWidth)
            }
        }
    }
}

@Composable
private fun LegbookCell(text: String, width: Dp, header: Boolean = false) {
    // With one line and a fixed width, a long code is cut instead of wrapping, so every row keeps
    // the same height.
    Text(
        text = text,
        modifier = Modifier.width(width),
        style = MaterialTheme.typography.bodySmall,
        fontWeight = if (header) FontWeight.Bold else null,
        maxLines = 1
    )
}
