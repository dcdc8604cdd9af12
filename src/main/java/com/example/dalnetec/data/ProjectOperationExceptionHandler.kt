/*
 * Coroutine exception handler registered under CoroutineExceptionHandler.Key, so it takes the
 * handler slot of any context it joins. It logs each uncaught exception of project operations
 * under the repository tag and skips cancellations, which mark a stopped job rather than a
 * failure.
 */
package com.example.dalnetec.data

import android.util.Log

import java.util.concurrent.CancellationException

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/** Logs uncaught exceptions of project operations, except cancellation. */
private class ProjectOperationExceptionHandler :
    AbstractCoroutineContextElement(CoroutineExceptionHandler.Key),
    CoroutineExceptionHandler {
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable,
    ) {
        if (exception !is CancellationException) {
            Log.e("SqliteProjectRepo", "Coroutine non capturée (opération projet)", exception)
        }
    }
}
