/*
 * Runs persistence writes on a singleton IO scope, so they outlive the caller's scope. Thanks to
 * the SupervisorJob, a failing write is logged by the handler instead of cancelling other writes.
 */
package com.example.dalnetec.ui.plansketch

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Writes in a scope of their own, not cancellable, outside the caller's scope.
 */
internal object PlanSketchPersist {
    private const val LOG_TAG = "PlanSketchPersist"

    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e ->
            if (e !is CancellationException) Log.e(LOG_TAG, "Écriture du plan échouée", e)
        },
    )

    fun launch(block: suspend () -> Unit) {
        scope.launch {
            // Once started, the block runs to its end even if its job is cancelled.
            withContext(NonCancellable) {
                block()
            }
        }
    }
}
