package com.example.dalnetec.data

import kotlinx.coroutines.flow.StateFlow

interface ProjectRepository {
    val projects: StateFlow<List<Project>>
    /** Current project (null if none). */
    val currentProjectId: StateFlow<String?>

    /**
     * Unlike createProject, this neither suspends nor returns the new id; use createProject when
     * the id is needed.
     */
    fun add(name: String)

    /** Creates a project. */
    suspend fun createProject(name: String): String

    /** Activates the given project. */
    suspend fun activateProject(id: String)

    fun duplicate(sourceId: String, newName: String)

    fun remove(id: String)
    /**
     * Non-suspending; activateProject is the suspending form for activating a project.
     */
    fun selectProject(id: String)
    fun clearCurrentProject()

    /** Deletes a project. */
    suspend fun deleteProject(id: String)

    /**
     * Reconciles the current project after an import, preferring
     * [preferredProjectId] when it is given.
     */
    suspend fun reconcileCurrentProjectAfterImport(
        preferredProjectId: String? = null,
    ): ProjectImportReconciliation
}
