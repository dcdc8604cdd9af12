/*
 * Draws a small floating bar with a zoom-in button, a fixed label and a zoom-out button. It holds
 * no zoom state and only forwards taps to the two callbacks, so the caller decides the zoom step
 * and any limits.
 */
package com.example.dalnetec.ui.plansketch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.dalnetec.R

/** Compact zoom control: + scale −. */
@Composable
fun PlanSketchZoomControls(
    onZoomIn: () -> Unit,
    onZoomOut: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The surface color is 92% opaque, so the sketch beneath shows faintly through the raised bar.
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
        tonalElevation = 4.dp,
    ) {
        // Small padding keeps the bar tight around its three items, centred vertically.
        Row(
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The plus button comes first, on the left. Its content description names it for
            // screen readers.
            IconButton(onClick = onZoomIn) {
                Icon(Icons.Default.Add, contentDescription = stringResource(R.string.plan_sketch_zoom_in_cd))
            }
            // The label is a fixed string resource, not the current zoom value.
            Text(
                stringResource(R.string.plan_sketch_zoom),
                style = MaterialTheme.typography.labelSmall,
            )
            // The minus button sits last, on the right.
            IconButton(onClick = onZoomOut) {
                Icon(Icons.Default.Remove, contentDescription = stringResource(R.string.plan_sketch_zoom_out_cd))
            }
        }
    }
}
