/*
 * Exposes the current project's topo points and entrance reference point to the UI, and forwards
 * point edits to the topo repository. Repositories are read from AppContainer on every access, and
 * deleting the entrance point first clears that reference.
 */
package com.example.dalnetec.ui.points

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.data.EntranceReferenceRepository
import com.example.dalnetec.data.ProjectRepository
import com.example.dalnetec.data.TopoPoint
import com.example.dalnetec.data.TopoRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn

class PointsViewModel : ViewModel() {

    private val topo: TopoRepository
        get() = AppContainer.topoRepository

    private val projects: ProjectRepository
        get() = AppContainer.projectRepository

    private val entranceRef: EntranceReferenceRepository
        get() = AppContainer.entranceReferenceRepository

    val currentProjectId: StateFlow<String?>
        get() = projects.currentProjectId

    val points: StateFlow<List<TopoPoint>>
        get() = topo.points

    /**
     * Each rebinds emission restarts the chain and reads projects again, so it follows whichever
     * repository AppContainer currently holds. A null project gives null. The value starts as null
     * and stays shared for 5 seconds after the last collector leaves.
     */
    val entranceReferencePointId: StateFlow<String?> = AppContainer.rebinds.flatMapLatest { projects.currentProjectId }
        .flatMapLatest { pid ->
            if (pid == null) flowOf(null) else entranceRef.entrancePointId(pid)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    fun addPoint(
        name: String,
        latitude: Double,
        longitude: Double,
        altitude: Double?,
        note: String?,
    ) {
        topo.addPoint(name, latitude, longitude, altitude, note)
    }

    fun updatePoint(
        id: String,
        name: String,
        latitude: Double,
        longitude: Double,
        note: String?,
        altitude: Double?,
    ) {
        topo.updatePoint(
            id,
            name,
            latitude,
            longitude,
            note,
            altitude,
        )
    }

    fun deletePoint(id: String) {
        val pid = currentProjectId.value
        // Clearing before deleting keeps the reference from naming a removed point. The check
        // reads the cached value, which stays null until the flow above has been collected.
        if (pid != null && entranceReferencePointId.value == id) {
            entranceRef.setEntrancePointId(pid, null)
        }
        topo.deletePoint(id)
    }

    fun setEntranceReference(pointId: String?) {
        // Without a current project nothing is stored.
        val pid = currentProjectId.value ?: return
        entranceRef.setEntrancePointId(pid, pointId)
    }
}
