/*
 * Maps a preferences flow to the current project id. Each collection runs the source through
 * CurrentProjectIdCollector, which emits one value per snapshot, and that value is null when the
 * key is unset.
 */
package com.example.dalnetec.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class CurrentProjectIdFlow(
    private val source: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(CurrentProjectIdCollector(collector))
    }
}
