/*
 * Logs any exception that reaches this coroutine context element under the topo repository tag,
 * except cancellations, so that ordinary job cancellation produces no error entry.
 */
package com.example.dalnetec.data

import android.util.Log
import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class SqliteTopoExceptionHandler(
    key: CoroutineExceptionHandler.Key,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // kotlinx.coroutines cancellation exceptions are this Java type on the JVM, so they are
        // not logged.
        if (exception !is CancellationException) {
            Log.e("SqliteTopoRepository", "Coroutine non capturée", exception)
        }
    }
}
