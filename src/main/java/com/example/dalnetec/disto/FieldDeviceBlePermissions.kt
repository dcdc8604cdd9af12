/*
 * Returns a remembered runner that takes a device kind and a suspend action, checks the kind's
 * required permissions, and runs the action at once when all are held. Otherwise it stores the
 * action and requests only the missing permissions; the result callback then runs or drops the
 * stored action. Only one action waits at a time, so a second request before the result replaces
 * the first.
 */
package com.example.dalnetec.disto

import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.example.dalnetec.data.SurveyFieldDeviceKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun rememberFieldDevicePermissionRunner(
    scope: CoroutineScope = rememberCoroutineScope()
): (SurveyFieldDeviceKind, suspend () -> Unit) -> Unit {
    val context = LocalContext.current
    // Action waiting for the outcome of the permission request.
    val pendingAction = remember { mutableStateOf<(suspend () -> Unit)?>(null) }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        // A dismissed request returns an empty map, which grants nothing.
        if (granted.isNotEmpty() && granted.values.all { it }) {
            scope.launch {
                // The stored action runs in a new coroutine and is cleared only after it returns.
                pendingAction.value?.invoke()
                pendingAction.value = null
            }
        } else {
            // Refusing any one permission reports an error and discards the waiting action without
            // running it.
            FieldDeviceSessionStatus.report(FieldDeviceError.PERMISSION_DENIED)
            pendingAction.value = null
        }
    }

    return remember(scope, context, launcher) {
        { kind, action ->
            scope.launch {
                // With two required permissions of which one is held, only the other one is
                // requested.
                val missing = FieldDeviceSupport
                    .requiredPermissions(kind)
                    .filter { permission ->
                        context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
                    }
                if (missing.isEmpty()) {
                    action()
                } else {
                    pendingAction.value = action
                    launcher.launch(missing.toTypedArray())
                }
            }
        }
    }
}
