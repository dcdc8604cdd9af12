package com.example.dalnetec.ui.plansketch

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.dalnetec.R

/** Orange button below the tools panel: back to the station list. */
@Composable
fun PlanSketchBackToStationsButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Same orange as the stations screen button that leads here.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(StationsSketchNavOrange.toULong()),
            contentColor = Color.White,
        ),
    ) {
        Text(stringResource(R.string.plan_sketch_back_stations))
    }
}
