/*
 * Logs any exception that reaches this coroutine context element under the survey repository tag,
 * except cancellations, so that cancelled jobs leave no error entry.
 */
package com.example.dalnetec.data

import android.util.Log
import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class SqliteSurveyExceptionHandler(
    key: CoroutineExceptionHandler.Key,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // On the JVM, kotlinx.coroutines cancellation exceptions extend this Java type, so
        // cancelled coroutines are skipped here.
        if (exception !is CancellationException) {
            Log.e("SqliteSurveyRepository", "Coroutine non capturée", exception)
        }
    }
}
