/*
 * Loads topo data for one project id. With an id, it ensures a default layer exists and then
 * refreshes; with null, it clears the repository's flows. Cancellation is rethrown, and any other
 * error is logged with the id and leaves the flows cleared.
 */
package com.example.dalnetec.data

import android.util.Log
import java.util.concurrent.CancellationException

internal class SqliteTopoRepositoryLoad(
    private val pid: String?,
    private val repository: SqliteTopoRepository,
) {
    fun load() {
        try {
            if (pid != null) {
                // Runs before the refresh, so the refresh reads the project after any default
                // layer has been added.
                repository.ensureDefaultLayer(pid)
                repository.refresh(pid)
            } else {
                repository.clearFlows()
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            Log.e("SqliteTopoRepository", "Erreur chargement topo (projet=$pid)", e)
            repository.clearFlows()
        }
    }
}
