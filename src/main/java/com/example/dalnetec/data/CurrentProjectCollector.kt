package com.example.dalnetec.data

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Reloads the queries when the active project changes.
 * If [projectId] is null (no active project any more), the flows are emptied
 * rather than keeping the stations, series and shots of the previous project
 * on screen (see [SqliteSurveyRepository.clearFlows]).
 */
internal class CurrentProjectCollector(
    private val repository: SqliteSurveyRepository,
) : FlowCollector<String?> {

    override suspend fun emit(projectId: String?) {
        try {
            // Holding the mutation mutex keeps a reload from interleaving with a write on the same
            // tables.
            repository.mutationMutex.withLock {
                // All SQLite access goes through Dispatchers.IO.
                withContext(Dispatchers.IO) {
                    try {
                        if (projectId != null) {
                            // Runs before the recompute so the recompute sees the bootstrap
                            // station.
                            repository.ensureBootstrapStation(projectId)
                            // Explicit recompute, then refresh.
                            repository.recomputeAndPersist(projectId)
                            repository.refresh(projectId)
                        } else {
                            repository.clearFlows()
                        }
                    } catch (e: CancellationException) {
                        // NEVER swallow a coroutine cancellation (structured concurrency).
                        throw e
                    } catch (e: Exception) {
                        Log.e("SqliteSurveyRepository", "Erreur chargement levé (projet=$projectId)", e)
                        // A failed load empties the flows instead of leaving the previous
                        // project's data on screen.
                        repository.clearFlows()
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown here too, so only real failures reach the fallback below.
            throw e
        } catch (e: Exception) {
            Log.e("SqliteSurveyRepository", "Erreur collect projet courant", e)
            // Failures outside the inner block also end with empty flows.
            repository.clearFlows()
        }
    }
}
