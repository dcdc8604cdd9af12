/*
 * Shows a dialog that asks for one line of text to place at a pair of world coordinates. The
 * caller owns the text state: each edit goes out through onTextInputChange and comes back as
 * textInput, and confirming hands back the point together with that text.
 */
package com.example.dalnetec.ui.plansketch

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.dalnetec.R

@Composable
fun PlanSketchTextDialog(
    worldEastNorth: Pair<Double, Double>?,
    textInput: String,
    onTextInputChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: (Double, Double, String) -> Unit,
) {
    // A null point renders nothing, so the dialog appears only while a point is set.
    if (worldEastNorth != null) {
        val x = worldEastNorth.first
        val y = worldEastNorth.second
        // Confirm does not close the dialog itself. It passes x, y and the current text, even when
        // empty, to onConfirm. Tapping outside and Cancel both call onDismiss.
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text(stringResource(R.string.plan_sketch_text_dialog_title)) },
            text = {
                OutlinedTextField(
                    value = textInput,
                    onValueChange = onTextInputChange,
                    label = { Text(stringResource(R.string.plan_sketch_text_label)) },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(onClick = { onConfirm(x, y, textInput) }) {
                    Text(stringResource(R.string.plan_sketch_text_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.plan_sketch_text_cancel)) }
            },
        )
    }
}
