/*
 * Builds a stepwise measurement dialog for one survey shot. The title, input fields, validation
 * and navigation row all branch on the same entryMode and step pair, while the caller keeps the
 * step counter and every field's text. POCKETOPO uses only step 0, with azimuth, length and clino.
 * VISUAL_TOPO walks steps 0 to 4 and adds one optional distance field per later step. When shown,
 * a Bluetooth button can fill fields from a device reading. The composables never validate input,
 * so validateDistoStep has to be called separately before the step changes.
 */
package com.example.dalnetec.ui.survey

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.dalnetec.R
import com.example.dalnetec.data.SurveyEntryMode
import com.example.dalnetec.disto.DistoBluetoothFab

/**
 * Last step index for VISUAL_TOPO, giving that mode five steps, 0 through 4. It must stay in line
 * with the step branches in DistoStepTitle, DistoMeasurementFields and validateDistoStep.
 */
const val DISTO_STEP_VISUAL_LAST = 4

/**
 * Every mode except VISUAL_TOPO gets 0, so step 0 is its only step and DistoNavRow offers confirm
 * instead of next. For example, POCKETOPO gives 0 and VISUAL_TOPO gives 4.
 */
fun distoMaxStep(entryMode: SurveyEntryMode): Int =
    if (entryMode == SurveyEntryMode.VISUAL_TOPO) DISTO_STEP_VISUAL_LAST else 0

@Composable
internal fun DistoStepTitle(entryMode: SurveyEntryMode, step: Int) {
    // This when is used as a value and has no else, so it compiles only while these two branches
    // cover every SurveyEntryMode value. Adding a mode therefore forces a title choice here.
    val title = when (entryMode) {
        // POCKETOPO shows one title whatever the step, since it never goes past step 0.
        SurveyEntryMode.POCKETOPO ->
            stringResource(R.string.stations_disto_step_pocket_title)
        // Steps above 3 fall to the last title, including out-of-range ones such as 7.
        SurveyEntryMode.VISUAL_TOPO -> when (step) {
            0 -> stringResource(R.string.stations_disto_step_1_leg)
            1 -> stringResource(R.string.stations_disto_step_2_lg)
            2 -> stringResource(R.string.stations_disto_step_3_ld)
            3 -> stringResource(R.string.stations_disto_step_4_ht)
            else -> stringResource(R.string.stations_disto_step_5_bs)
        }
    }
    Text(
        text = title,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(bottom = 8.dp),
    )
}

@Composable
internal fun DistoMeasurementFields(
    entryMode: SurveyEntryMode,
    step: Int,
    azText: String,
    onAzChange: (String) -> Unit,
    lenText: String,
    onLenChange: (String) -> Unit,
    pteText: String,
    onPteChange: (String) -> Unit,
    lgText: String,
    onLgChange: (String) -> Unit,
    ldText: String,
    onLdChange: (String) -> Unit,
    htText: String,
    onHtChange: (String) -> Unit,
    bsText: String,
    onBsChange: (String) -> Unit,
    showBluetoothDisto: Boolean = true,
) {
    // Step 0 is tested before entryMode, so both modes show the azimuth, length and clino row
    // there. Later steps render only for VISUAL_TOPO, and any other pair, such as POCKETOPO at
    // step 1 or VISUAL_TOPO at step 5, draws nothing.
    when {
        step == 0 -> {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (showBluetoothDisto) {
                    // At step 0 a device reading fills all three shot fields. The distance
                    // callback does nothing because this step has no single distance field.
                    DistoBluetoothFab(
                        step = 0,
                        entryMode = entryMode,
                        onApplyAzimuthLengthClino = { az, len, pte ->
                            onAzChange(az)
                            onLenChange(len)
                            onPteChange(pte)
                        },
                        onApplyDistanceMeters = { },
                    )
                }
                // This one value is shared by the three fields and only asks for a decimal keypad.
                // It does not filter what is typed, so bad text is caught by validateDistoStep.
                val numberKeyboard = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                // Each of the three fields has weight 1f, so they split equally the width left
                // after the Bluetooth button.
                OutlinedTextField(
                    value = azText,
                    onValueChange = onAzChange,
                    label = { Text(stringResource(R.string.stations_shot_azimuth)) },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                    keyboardOptions = numberKeyboard,
                )
                OutlinedTextField(
                    value = lenText,
                    onValueChange = onLenChange,
                    label = { Text(stringResource(R.string.stations_shot_length)) },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                    keyboardOptions = numberKeyboard,
                )
                OutlinedTextField(
                    value = pteText,
                    onValueChange = onPteChange,
                    label = { Text(stringResource(R.string.stations_shot_clino)) },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                    keyboardOptions = numberKeyboard,
                )
            }
        }
        // Steps 1 to 4 differ only in which text and callback pair they bind. In every one, a full
        // device shot still rewrites the step-0 azimuth, length and clino values.
        entryMode == SurveyEntryMode.VISUAL_TOPO && step == 1 ->
            profileRowWithBle(
                showBluetoothDisto = showBluetoothDisto,
                step = 1,
                entryMode = entryMode,
                onDistance = onLgChange,
                onAzLenPte = { az, len, pte ->
                    onAzChange(az)
                    onLenChange(len)
                    onPteChange(pte)
                },
            ) {
                OutlinedTextField(
                    value = lgText,
                    onValueChange = onLgChange,
                    label = { Text(stringResource(R.string.stations_legbook_col_lg)) },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
            }
        // Step 2 binds the ld pair, with the same layout as step 1.
        entryMode == SurveyEntryMode.VISUAL_TOPO && step == 2 ->
            profileRowWithBle(
                showBluetoothDisto = showBluetoothDisto,
                step = 2,
                entryMode = entryMode,
                onDistance = onLdChange,
                onAzLenPte = { az, len, pte ->
                    onAzChange(az)
                    onLenChange(len)
                    onPteChange(pte)
                },
            ) {
                OutlinedTextField(
                    value = ldText,
                    onValueChange = onLdChange,
                    label = { Text(stringResource(R.string.stations_legbook_col_ld)) },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
            }
        // Step 3 binds the ht pair.
        entryMode == SurveyEntryMode.VISUAL_TOPO && step == 3 ->
            profileRowWithBle(
                showBluetoothDisto = showBluetoothDisto,
                step = 3,
                entryMode = entryMode,
                onDistance = onHtChange,
                onAzLenPte = { az, len, pte ->
                    onAzChange(az)
                    onLenChange(len)
                    onPteChange(pte)
                },
            ) {
                OutlinedTextField(
                    value = htText,
                    onValueChange = onHtChange,
                    label = { Text(stringResource(R.string.stations_legbook_col_ht)) },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
            }
        // Step 4 is DISTO_STEP_VISUAL_LAST and binds the bs pair.
        entryMode == SurveyEntryMode.VISUAL_TOPO && step == 4 ->
            profileRowWithBle(
                showBluetoothDisto = showBluetoothDisto,
                step = 4,
                entryMode = entryMode,
                onDistance = onBsChange,
                onAzLenPte = { az, len, pte ->
                    onAzChange(az)
                    onLenChange(len)
                    onPteChange(pte)
                },
            ) {
                OutlinedTextField(
                    value = bsText,
                    onValueChange = onBsChange,
                    label = { Text(stringResource(R.string.stations_legbook_col_bs)) },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
            }
    }
}

/** Row with an optional Bluetooth DistoX button followed by the step's input field. */
@Composable
private fun profileRowWithBle(
    showBluetoothDisto: Boolean,
    step: Int,
    entryMode: SurveyEntryMode,
    onDistance: (String) -> Unit,
    onAzLenPte: (String, String, String) -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    // The button and the field sit side by side with 8 dp between them, centred vertically.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onApplyAzimuthLengthClino always writes the step-0 azimuth, length and angle fields, even on a profile
        // step, while onApplyDistanceMeters fills only this step's single distance field.
        if (showBluetoothDisto) {
            DistoBluetoothFab(
                step = step,
                entryMode = entryMode,
                onApplyAzimuthLengthClino = onAzLenPte,
                onApplyDistanceMeters = onDistance,
            )
        }
        // content runs in this Row's scope, which is why the callers' fields can use
        // Modifier.weight to take the remaining width.
        content()
    }
}

/** Returns [errorParse] if the current step's input cannot be parsed, otherwise null. */
fun validateDistoStep(
    entryMode: SurveyEntryMode,
    step: Int,
    errorParse: String,
    azText: String,
    lenText: String,
    pteText: String,
    lgText: String,
    ldText: String,
    htText: String,
    bsText: String,
): String? {
    // At step 0 entryMode is not consulted, so both modes need a full valid shot.
    when (step) {
        0 -> {
            // All three fields are required, and a single null parse is enough to reject the step.
            if (parseSurveyDouble(azText) == null ||
                parseSurveyDouble(lenText) == null ||
                parseSurveyDouble(pteText) == null
            ) {
                return errorParse
            }
        }
        else -> {
            // Modes other than VISUAL_TOPO have no fields past step 0, so any later step passes.
            if (entryMode != SurveyEntryMode.VISUAL_TOPO) return null
            // Picks the one optional field for the step. A step outside 1 to 4 passes instead of
            // failing.
            val optional = when (step) {
                1 -> lgText
                2 -> ldText
                3 -> htText
                4 -> bsText
                else -> return null
            }
            // Blank or whitespace-only text counts as omitted and passes. For example, "  "
            // returns null without any parsing.
            if (optional.trim().isEmpty()) return null
            // The untrimmed text is passed to parseSurveyOptional, and a null result means the
            // non-blank text was rejected.
            if (parseSurveyOptional(optional) == null) return errorParse
        }
    }
    return null
}

@Composable
internal fun DistoNavRow(
    entryMode: SurveyEntryMode,
    step: Int,
    cancelLabel: String,
    confirmLabel: String,
    onCancel: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onFinish: () -> Unit,
) {
    // Gives 4 for VISUAL_TOPO and 0 otherwise, which decides between next and confirm below.
    val maxStep = distoMaxStep(entryMode)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // Cancel sits on the left, and SpaceBetween pushes the other buttons to the right edge.
        TextButton(onClick = onCancel) { Text(cancelLabel) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Previous appears only for VISUAL_TOPO past step 0. POCKETOPO never shows it, since
            // that mode has no earlier step.
            if (entryMode == SurveyEntryMode.VISUAL_TOPO && step > 0) {
                OutlinedButton(onClick = onPrevious) {
                    Text(stringResource(R.string.stations_disto_previous))
                }
            }
            when {
                // POCKETOPO is checked first, so it always gets the confirm button whatever the
                // step value.
                entryMode == SurveyEntryMode.POCKETOPO -> {
                    TextButton(onClick = onFinish) { Text(confirmLabel) }
                }
                // For example, VISUAL_TOPO at step 2 shows next because 2 < 4, while step 4
                // reaches the else branch and shows confirm.
                step < maxStep -> {
                    // onNext is called directly, with no check of the current input here.
                    TextButton(onClick = onNext) {
                        Text(stringResource(R.string.stations_disto_next))
                    }
                }
                else -> {
                    // Reached once step is at or past maxStep, so an out-of-range step still
                    // offers confirm and never next.
                    TextButton(onClick = onFinish) { Text(confirmLabel) }
                }
            }
        }
    }
}
