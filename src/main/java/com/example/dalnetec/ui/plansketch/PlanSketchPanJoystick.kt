/*
 * Shows four arrow buttons in a plus shape on a slightly translucent raised surface, and reports a
 * fixed pixel offset to onPanStep for each step; applying that offset to the view is up to the
 * caller. Each button steps once as soon as it is pressed. If it is still held after 450 ms, it
 * keeps stepping every 120 ms until the finger lifts or the gesture is cancelled.
 */
package com.example.dalnetec.ui.plansketch

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.dalnetec.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Pan joystick for the sketch canvas: four arrows nudge the view; a long press keeps panning.
 */
@Composable
fun PlanSketchPanJoystick(
    onPanStep: (delta: Offset) -> Unit,
    modifier: Modifier = Modifier,
) {
    val buttonSize = 30.dp
    // Converting 14 dp with the current density keeps a step the same physical length on every
    // screen; at density 2.0 each step is 28 px.
    val stepPx = with(LocalDensity.current) { 14.dp.toPx() }
    val iconSize = 18.dp
    // Read through state so the step lambdas, which each button's pointer handler captures only
    // once, still reach the latest onPanStep after a recomposition.
    val onPanStepState = rememberUpdatedState(onPanStep)
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
        tonalElevation = 4.dp,
    ) {
        Column(
            modifier = Modifier.padding(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Up sends a negative y because Compose's y axis grows downward; left sends a negative
            // x.
            PanJoystickButton(
                buttonSize = buttonSize,
                onStep = { onPanStepState.value(Offset(0f, -stepPx)) },
                contentDescription = stringResource(R.string.plan_sketch_pan_up_cd),
            ) {
                Icon(
                    imageVector = Icons.Filled.KeyboardArrowUp,
                    contentDescription = null,
                    modifier = Modifier.size(iconSize),
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PanJoystickButton(
                    buttonSize = buttonSize,
                    onStep = { onPanStepState.value(Offset(-stepPx, 0f)) },
                    contentDescription = stringResource(R.string.plan_sketch_pan_left_cd),
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                        contentDescription = null,
                        modifier = Modifier.size(iconSize),
                    )
                }
                // This empty cell is the size of a button, so left and right sit one button-width
                // apart and the up and down arrows line up over the gap.
                Box(modifier = Modifier.size(buttonSize))
                PanJoystickButton(
                    buttonSize = buttonSize,
                    onStep = { onPanStepState.value(Offset(stepPx, 0f)) },
                    contentDescription = stringResource(R.string.plan_sketch_pan_right_cd),
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = null,
                        modifier = Modifier.size(iconSize),
                    )
                }
            }
            PanJoystickButton(
                buttonSize = buttonSize,
                onStep = { onPanStepState.value(Offset(0f, stepPx)) },
                contentDescription = stringResource(R.string.plan_sketch_pan_down_cd),
            ) {
                Icon(
                    imageVector = Icons.Filled.KeyboardArrowDown,
                    contentDescription = null,
                    modifier = Modifier.size(iconSize),
                )
            }
        }
    }
}

@Composable
private fun PanJoystickButton(
    buttonSize: Dp,
    onStep: () -> Unit,
    contentDescription: String,
    content: @Composable () -> Unit,
) {
    // This scope belongs to the composition, so a repeat job still running is cancelled if the
    // button leaves the screen.
    val scope = rememberCoroutineScope()
    // pointerInput is keyed on Unit and is never restarted, so it must read onStep through this
    // state to avoid calling a stale lambda.
    val onStepRef = rememberUpdatedState(onStep)
    Box(
        modifier = Modifier
            .size(buttonSize)
            .semantics { this.contentDescription = contentDescription }
            .pointerInput(Unit) {
                // The first step fires on press, not on release, so a quick tap gives exactly one
                // step; holding for one second gives steps at 0, 570, 690, 810 and 930 ms, five in
                // all.
                detectTapGestures(
                    onPress = {
                        onStepRef.value()
                        val job = scope.launch {
                            // The first delay separates a tap from a hold; only after it does the
                            // fast repeat start.
                            delay(450L)
                            // The loop has no exit of its own; it ends when job.cancel() runs
                            // after tryAwaitRelease returns on release or cancellation.
                            while (isActive) {
                                delay(120L)
                                onStepRef.value()
                            }
                        }
                        tryAwaitRelease()
                        job.cancel()
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // Icons passed in carry a null contentDescription, so the semantics label set on this Box
        // is the only one exposed to accessibility services.
        content()
    }
}
