/*
 * Inserts a project row with a random UUID and the current time, stores that id as the current
 * project in DataStore, then reloads the repository from the database.
 */
package com.example.dalnetec.data

import android.content.ContentValues

import androidx.datastore.preferences.core.edit

import java.util.UUID

suspend fun addProject(
    trimmed: String,
    repository: SqliteProjectRepository,
) {
    val id = UUID.randomUUID().toString()
    val project = Project(id, trimmed, System.currentTimeMillis())
    // The name is stored exactly as passed, with no trimming or emptiness check in this function.
    repository.writableDb().insert(
        "projects",
        null,
        ContentValues().apply {
            put("id", project.id)
            put("name", project.name)
            put("createdAtEpochMillis", project.createdAtEpochMillis)
        },
    )
    repository.dataStore.edit { preferences ->
        preferences[currentProjectIdKey] = project.id
    }
    repository.refreshFromDb()
}
