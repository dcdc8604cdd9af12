package com.example.dalnetec.data

import kotlinx.coroutines.flow.StateFlow

interface ProjectRepository {
    val projects: StateFlow<List<Project>>
    /** Projet courant (null si aucun). */
    val currentProjectId: StateFlow<String?>

    /**
     * Unlike createProject, this neither suspends nor returns the new id; use createProject when
     * the id is needed.
     */
    fun add(name: String)

    /** Crée un projet. */
    suspend fun createProject(name: String): String

    /** Active le projet donné. */
    suspend fun activateProject(id: String)

    fun duplicate(sourceId: String, newName: String)

    fun remove(id: String)
    /**
     * Non-suspending; activateProject is the suspending form for activating a project.
     */
    fun selectProject(id: String)
    fun clearCurrentProject()

    /** Supprime un projet. */
    suspend fun deleteProject(id: String)

    /**
     * Réconcilie le projet courant après un import, en privilégiant
     * [preferredProjectId] s'il est fourni.
     */
    suspend fun reconcileCurrentProjectAfterImport(
        preferredProjectId: String? = null,
    ): ProjectImportReconciliation
}
