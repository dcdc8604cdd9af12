/*
 * Trims the name, inserts a project row with a fresh UUID and timestamp, reloads the repository
 * and returns the new id, leaving the current project selection unchanged.
 */
package com.example.dalnetec.data

import android.content.ContentValues

import java.util.UUID

suspend fun createProject(name: String, repository: SqliteProjectRepository): String {
    val trimmed = name.trim()
    // A blank or whitespace-only name throws IllegalArgumentException before anything is inserted.
    require(trimmed.isNotEmpty()) { "Nom de projet vide." }
    val id = UUID.randomUUID().toString()
    val createdAt = System.currentTimeMillis()
    val project = Project(id = id, name = trimmed, createdAtEpochMillis = createdAt)
    repository.writableDb().insert(
        "projects",
        null,
        ContentValues().apply {
            put("id", project.id)
            put("name", project.name)
            put("createdAtEpochMillis", project.createdAtEpochMillis)
        },
    )
    repository.refreshFromDb()
    return id
}
