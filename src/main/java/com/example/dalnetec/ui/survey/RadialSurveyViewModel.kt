/*
 * Keeps a station's radial shots in a local pending list until the user commits them as one batch.
 * Each appended draft's label comes from the repository's saved shots plus the labels already
 * pending, so both sources together decide the numbering. Committing takes a snapshot of the list,
 * writes it through the shared repository, then drops only the snapshot's drafts. Saved stations
 * and shots are read straight from the repository's flows, and deleting a saved shot goes to the
 * repository without touching the pending list.
 */
package com.example.dalnetec.ui.survey

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.data.SurveyRepository
import com.example.dalnetec.data.SurveyShot
import com.example.dalnetec.data.SurveyStation
import com.example.dalnetec.data.survey.RadialShotDraft
import com.example.dalnetec.data.survey.SurveyShotAddResult

import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RadialSurveyViewModel(private val stationId: String) : ViewModel() {

    /**
     * Only this class changes the list, and each change assigns a new list so collectors of
     * pendingRadials see every update.
     */
    private val _pendingRadials = MutableStateFlow<List<PendingRadialDraft>>(emptyList())
    val pendingRadials: StateFlow<List<PendingRadialDraft>> = _pendingRadials.asStateFlow()

    /**
     * Looked up from AppContainer on every access, as are stations and shots below.
     */
    private val survey: SurveyRepository get() = AppContainer.surveyRepository

    val stations: StateFlow<List<SurveyStation>> get() = survey.stations
    val shots: StateFlow<List<SurveyShot>> get() = survey.shots

    /** Appends to the pending series (nothing is written to the database). */
    fun appendPendingDraft(
        depStationCode: String,
        lengthM: Double,
        azimuthDeg: Double,
        clinoDeg: Double,
        note: String?,
    ) {
        // Pending labels count too, so consecutive appends get distinct indices: a saved D6_R1 and
        // a pending D6_R2 give D6_R3. Removing the last pending draft lets its index be handed out
        // again.
        val v = nextRadialVirtualLabel(
            depStationCode,
            stationId,
            shots.value,
            _pendingRadials.value.map { it.virtualArrival },
        )
        val draft = PendingRadialDraft(
            localId = UUID.randomUUID().toString(),
            virtualArrival = v,
            lengthM = lengthM,
            azimuthDeg = azimuthDeg,
            clinoDeg = clinoDeg,
            note = note,
        )
        _pendingRadials.value = _pendingRadials.value + draft
    }

    fun removePending(localId: String) {
        _pendingRadials.value = _pendingRadials.value.filterNot { it.localId == localId }
    }

    /** Writes the pending series to the repository in one batch; on success the written drafts are removed. */
    fun commitPendingSeries(onResult: (SurveyShotAddResult) -> Unit = {}) {
        viewModelScope.launch {
            val snapshot = _pendingRadials.value.toList()
            // With nothing pending, the coroutine ends before onResult, so the callback is not
            // called.
            if (snapshot.isEmpty()) return@launch
            val result = survey.addRadialShotsBatch(
                fromStationId = stationId,
                drafts = snapshot.map {
                    RadialShotDraft(
                        lengthM = it.lengthM,
                        azimuthDeg = it.azimuthDeg,
                        clinoDeg = it.clinoDeg,
                        note = it.note,
                        virtualArrivalCode = it.virtualArrival,
                    )
                },
            )
            // On failure the drafts stay pending, so the series can be committed again. On success
            // only the saved drafts leave; one added during the write stays pending.
            if (result is SurveyShotAddResult.Success) {
                _pendingRadials.value = _pendingRadials.value - snapshot.toSet()
            }
            // Runs after the saved drafts are removed, inside viewModelScope.
            onResult(result)
        }
    }

    class Factory(private val stationId: String) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(RadialSurveyViewModel::class.java)) {
                return RadialSurveyViewModel(stationId) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    /** Deletes a saved shot. */
    fun deleteCommittedShot(shotId: String) {
        // Runs in viewModelScope, so it is cancelled with the ViewModel, and its result is not
        // passed anywhere.
        viewModelScope.launch {
            survey.deleteShot(shotId)
        }
    }
}
