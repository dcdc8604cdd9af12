/*
 * Shows a vertical column of two outlined buttons for switching between the plan view and the
 * developed-profile view. The button for the mode already shown is disabled, so only the other
 * mode can be picked. The caller owns the current mode: it passes it in and gets the new choice
 * back through onModeChange.
 */
package com.example.dalnetec.ui.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.dalnetec.R

@Composable
fun MapPlanCoupeSwitcher(
    mode: MapViewDisplayMode,
    onModeChange: (MapViewDisplayMode) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.padding(start = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        OutlinedButton(
            onClick = { onModeChange(MapViewDisplayMode.PLAN) },
            modifier = Modifier.widthIn(min = 96.dp),
            enabled = mode != MapViewDisplayMode.PLAN
        ) {
            Text(
                stringResource(R.string.map_view_plan),
                style = MaterialTheme.typography.labelLarge
            )
        }
        OutlinedButton(
            onClick = { onModeChange(MapViewDisplayMode.PROFILE_DEV) },
            modifier = Modifier.widthIn(min = 96.dp),
            enabled = mode != MapViewDisplayMode.PROFILE_DEV
        ) {
            Text(
                stringResource(R.string.map_view_profile_dev),
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}
