package com.example.dalnetec.ui.plansketch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 平面展示图层选择；传入 onShowStationNumbersChange 时额外显示测站编号开关 */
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
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Exactly one of the three layer chips shows as selected, the one matching mode. Clicking
        // an already selected chip sends the same mode again.
        FilterChip(
            selected = mode == PlanDisplayLayerMode.BOTH,
            onClick = { onModeChange(PlanDisplayLayerMode.BOTH) },
            label = { Text("平面·墙体" ) }
        )
        FilterChip(
            selected = mode == PlanDisplayLayerMode.SKELETON,
            onClick = { onModeChange(PlanDisplayLayerMode.SKELETON) },
            label = { Text("主干") }
        )
        FilterChip(
            selected = mode == PlanDisplayLayerMode.WALLS,
            onClick = { onModeChange(PlanDisplayLayerMode.WALLS) },
            label = { Text("墙体") }
        )
        // The station-number chip appears only when a callback is passed. A click sends the
        // inverse of showStationNumbers, so the caller must store it and pass it back, or the chip
        // never changes.
        onShowStationNumbersChange?.let { onChange ->
            FilterChip(
                selected = showStationNumbers,
                onClick = { onChange(!showStationNumbers) },
                label = { Text("编号" , maxLines = 1) }
            )
        }
    }
}
