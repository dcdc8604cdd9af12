/*
 * Forwards project list operations to the shared repository from AppContainer and keeps no state
 * of its own.
 */
package com.example.dalnetec.ui.project

import androidx.lifecycle.ViewModel

import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.data.Project
import com.example.dalnetec.data.ProjectRepository

import kotlinx.coroutines.flow.StateFlow

class ProjectsViewModel : ViewModel() {
    /**
     * The getter reads AppContainer.projectRepository on every access rather than caching it, so
     * each call uses whatever instance the container holds at that moment.
     */
    private val repository: ProjectRepository get() = AppContainer.projectRepository

    /**
     * These are the repository's own flows, so changes made through the repository by any caller
     * appear here.
     */
    val projects: StateFlow<List<Project>> get() = repository.projects
    val currentProjectId: StateFlow<String?> get() = repository.currentProjectId

    fun addProject(name: String) { repository.add(name) }
    fun removeProject(id: String) { repository.remove(id) }
    fun selectProject(id: String) { repository.selectProject(id) }
    fun duplicateProject(sourceId: String, newName: String) { repository.duplicate(sourceId, newName) }
}
