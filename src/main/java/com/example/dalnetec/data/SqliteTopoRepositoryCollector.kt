/*
 * Handles each current-project id emitted by a flow by loading that project's topo data on the IO
 * dispatcher; a null id goes through the same load path. Cancellation is rethrown so that
 * collection stops normally, while any other error is logged and the repository's flows are
 * cleared.
 */
package com.example.dalnetec.data

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

internal class SqliteTopoRepositoryCollector(
    private val repository: SqliteTopoRepository,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        try {
            withContext(Dispatchers.IO) {
                SqliteTopoRepositoryLoad(value, repository).load()
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            Log.e("SqliteTopoRepository", "Erreur collect projet courant", e)
            repository.clearFlows()
        }
    }
}
