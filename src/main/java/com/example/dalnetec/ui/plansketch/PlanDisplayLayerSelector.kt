/*
 * Draws a horizontally scrolling row of filter chips that pick how the plan sketch shows its
 * layers. It holds no state: the caller supplies the current mode and station-number flag, and
 * each chip only reports the new value through its callback. The caller must store that value and
 * recompose before the chip selection changes.
 */
package com.example.dalnetec.ui.plansketch

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.dalnetec.R

/** Layer display picker; with onShowStationNumbersChange it also shows a station number switch. */
@Composable
internal fun PlanDisplayLayerSelector(
    mode: PlanDisplayLayerMode,
    onModeChange: (PlanDisplayLayerMode) -> Unit,
    modifier: Modifier = Modifier,
    showStationNumbers: Boolean = false,
    onShowStationNumbersChange: ((Boolean) -> Unit)? = null
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            // The chips may be wider than the screen together: the row scrolls.
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Only one of these three chips is ever shown as selected, because each compares mode with
        // its own value. Tapping the chip that is already selected still calls onModeChange with
        // that same mode.
        FilterChip(
            selected = mode == PlanDisplayLayerMode.BOTH,
            onClick = { onModeChange(PlanDisplayLayerMode.BOTH) },
            label = { Text(stringResource(R.string.plan_display_both)) }
        )
        FilterChip(
            selected = mode == PlanDisplayLayerMode.SKELETON,
            onClick = { onModeChange(PlanDisplayLayerMode.SKELETON) },
            label = { Text(stringResource(R.string.plan_display_skeleton)) }
        )
        FilterChip(
            selected = mode == PlanDisplayLayerMode.WALLS,
            onClick = { onModeChange(PlanDisplayLayerMode.WALLS) },
            label = { Text(stringResource(R.string.plan_display_walls)) }
        )
        // The toggle sends the opposite of the flag it was given, so a tap with showStationNumbers
        // true calls onChange(false). maxLines keeps its label on one line.
        onShowStationNumbersChange?.let { onChange ->
            FilterChip(
                selected = showStationNumbers,
                onClick = { onChange(!showStationNumbers) },
                label = { Text(stringResource(R.string.plan_display_numbers), maxLines = 1) }
            )
        }
    }
}
