/*
 * Shows field-device errors from FieldDeviceSessionStatus in two independent ways: a banner that
 * stays while lastError is non-null, and a one-shot toast triggered by changes to
 * lastErrorRevision. Both get their text from fieldDeviceErrorMessage, so they show the same
 * wording. The banner's default dismiss clears the shared error, while the toast never clears it.
 */
package com.example.dalnetec.disto

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.dalnetec.R

/**
 * Resolves the localized text from the string resource given by the error's messageResId.
 */
fun Context.fieldDeviceErrorMessage(error: FieldDeviceError): String =
    getString(error.messageResId())

/**
 * App-wide banner when a field-device error has not been acknowledged yet.
 */
@Composable
fun FieldDeviceErrorBanner(
    modifier: Modifier = Modifier,
    onDismiss: () -> Unit = { FieldDeviceSessionStatus.clearError() },
) {
    val error by FieldDeviceSessionStatus.lastError.collectAsStateWithLifecycle()
    // With no error the composable returns before emitting anything, so the banner takes no space
    // until lastError becomes non-null again.
    val current = error ?: return
    val context = LocalContext.current

    Surface(
        modifier = modifier,
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the message the remaining width so long text wraps instead of
            // pushing the dismiss button off the row.
            Text(
                text = context.fieldDeviceErrorMessage(current),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The default onDismiss clears the error, so lastError becomes null and the banner
            // disappears on the next recomposition.
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.field_device_err_dismiss))
            }
        }
    }
}

/**
 * Shows a toast when a new field-device error arrives (see [FieldDeviceSessionStatus.lastErrorRevision]).
 */
@Composable
fun FieldDeviceErrorToastEffect() {
    val revision by FieldDeviceSessionStatus.lastErrorRevision.collectAsStateWithLifecycle()
    val error by FieldDeviceSessionStatus.lastError.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The revision already there when this composition starts (a recreated screen) was shown.
    val shownRevision = remember { revision }

    // Keyed on revision, so each change restarts the effect; for example, going from 3 to 4 shows
    // one toast.
    LaunchedEffect(revision) {
        // A revision of 0, or the one found at the start, never produces a toast.
        if (revision == 0L || revision == shownRevision) return@LaunchedEffect
        // If the error was already cleared when the effect runs, no toast is shown for that
        // revision.
        val current = error ?: return@LaunchedEffect
        Toast.makeText(context, context.fieldDeviceErrorMessage(current), Toast.LENGTH_LONG).show()
    }
}
