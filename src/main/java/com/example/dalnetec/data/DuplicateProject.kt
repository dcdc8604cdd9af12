/*
 * Copies a source project's data under a new UUID and name through ProjectDuplicator, makes the
 * copy the current project, then reloads the repository.
 */
package com.example.dalnetec.data

import androidx.datastore.preferences.core.edit

import com.example.dalnetec.data.db.ProjectDuplicator

import java.util.UUID

suspend fun duplicateProject(
    repository: SqliteProjectRepository,
    sourceId: String,
    trimmed: String,
) {
    // An unknown source id returns silently, with no copy and no change to the selection.
    if (repository.countById(sourceId) == 0L) return

    val newId = UUID.randomUUID().toString()

    ProjectDuplicator.duplicateProjectData(repository.app, repository.writableDb(), sourceId, newId, trimmed)

    repository.dataStore.edit { preferences ->
        preferences[currentProjectIdKey] = newId
    }
    repository.refreshFromDb()
}
