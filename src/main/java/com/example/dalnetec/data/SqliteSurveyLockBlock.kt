/*
 * Wraps a suspending block so it can be run later, returning whatever the block returns.
 */
package com.example.dalnetec.data

import kotlinx.coroutines.CoroutineScope

internal class SqliteSurveyLockBlock(
    private val block: suspend () -> Any?,
) {
    suspend fun run(scope: CoroutineScope): Any? {
        return block()
    }
}
