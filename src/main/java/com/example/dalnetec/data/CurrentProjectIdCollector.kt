package com.example.dalnetec.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/** Emits the current project id read from each [Preferences] received. */
internal class CurrentProjectIdCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Emits null when the key is absent, so a cleared selection propagates.
        collector.emit(value[currentProjectIdKey])
    }
}
