/*
 * Backs a screen for a single survey station. Each action passes the fixed stationId to the shared
 * repository and runs in viewModelScope, so pending work is cancelled when the ViewModel is
 * cleared. Station and shot lists are read straight from the repository's StateFlows, and
 * station() picks this station out of a list snapshot. Outcomes reach callers through onResult
 * callbacks run inside the launched coroutine on the scope's main dispatcher, never as return
 * values.
 */
package com.example.dalnetec.ui.survey

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.data.SurveyRepository
import com.example.dalnetec.data.SurveyShot
import com.example.dalnetec.data.SurveyStation
import com.example.dalnetec.data.survey.SurveyShotAddResult
import com.example.dalnetec.data.survey.SurveyShotValidationError
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class StationDetailViewModel(
    private val stationId: String,
) : ViewModel() {

    /**
     * A getter rather than a stored field, so every access reads AppContainer.surveyRepository
     * again and later calls see whatever repository the container holds then.
     */
    private val survey: SurveyRepository
        get() = AppContainer.surveyRepository

    /**
     * Exposes the repository's flows directly; this ViewModel keeps no copy of the data.
     */
    val stations: StateFlow<List<SurveyStation>>
        get() = survey.stations
    val shots: StateFlow<List<SurveyShot>>
        get() = survey.shots

    /**
     * Returns null when the station is not in the snapshot, for example once deleteStation has
     * removed it.
     */
    fun station(snap: List<SurveyStation>): SurveyStation? = snap.firstOrNull { it.id == stationId }

    fun updateStation(
        code: String,
        eastingM: Double,
        northingM: Double,
        altitudeM: Double,
        isReference: Boolean,
        positionLocked: Boolean,
        note: String?,
        onResult: (Boolean) -> Unit,
    ) {
        // The repository's Boolean goes to onResult unchanged; if the scope is cancelled before
        // the call finishes, no callback is made.
        viewModelScope.launch {
            onResult(
                survey.updateStation(
                    id = stationId,
                    code = code,
                    eastingM = eastingM,
                    northingM = northingM,
                    altitudeM = altitudeM,
                    isReference = isReference,
                    positionLocked = positionLocked,
                    note = note,
                ),
            )
        }
    }

    fun deleteStation(onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            onResult(survey.deleteStation(stationId))
        }
    }

    /**
     * Any result of setReferenceStation is dropped, so the change shows up only through the
     * stations flow.
     */
    fun setAsReference() {
        viewModelScope.launch {
            survey.setReferenceStation(stationId)
        }
    }

    /**
     * The departure station is always this ViewModel's stationId, while toStationId may be null.
     * The four optional measurements default to null and onResult to a no-op, so callers may
     * ignore the outcome.
     */
    fun addShot(
        toStationId: String?,
        lengthM: Double,
        azimuthDeg: Double,
        clinoDeg: Double,
        note: String?,
        lgM: Double? = null,
        ldM: Double? = null,
        htM: Double? = null,
        bsM: Double? = null,
        onResult: (SurveyShotAddResult) -> Unit = {},
    ) {
        viewModelScope.launch {
            onResult(
                survey.addShot(
                    fromStationId = stationId,
                    toStationId = toStationId,
                    lengthM = lengthM,
                    azimuthDeg = azimuthDeg,
                    clinoDeg = clinoDeg,
                    note = note,
                    lgM = lgM,
                    ldM = ldM,
                    htM = htM,
                    bsM = bsM,
                ),
            )
        }
    }

    /**
     * Any result is ignored here and in addInverseShot; effects appear only through the shots
     * flow.
     */
    fun deleteShot(shotId: String) {
        viewModelScope.launch {
            survey.deleteShot(shotId)
        }
    }

    fun addInverseShot(shotId: String) {
        viewModelScope.launch {
            survey.addInverseShot(shotId)
        }
    }

    fun addShotToNewStation(
        newCode: String,
        lengthM: Double,
        azimuthDeg: Double,
        clinoDeg: Double,
        note: String?,
        lgM: Double? = null,
        ldM: Double? = null,
        htM: Double? = null,
        bsM: Double? = null,
        onResult: (SurveyShotAddResult) -> Unit = {},
    ) {
        viewModelScope.launch {
            // Finds the station with this code, or creates it, before adding the shot to it.
            val arrivalId = survey.resolveOrCreateArrivalStation(newCode)
            // A null id stops here with ARRIVAL_CODE_UNRESOLVED, so addShot is never reached
            // without an arrival station.
            if (arrivalId == null) {
                onResult(SurveyShotAddResult.Failure(SurveyShotValidationError.ARRIVAL_CODE_UNRESOLVED))
            } else {
                onResult(
                    survey.addShot(
                        fromStationId = stationId,
                        toStationId = arrivalId,
                        lengthM = lengthM,
                        azimuthDeg = azimuthDeg,
                        clinoDeg = clinoDeg,
                        note = note,
                        lgM = lgM,
                        ldM = ldM,
                        htM = htM,
                        bsM = bsM,
                    ),
                )
            }
        }
    }

    /**
     * Required because the constructor takes stationId, which the default ViewModel factory cannot
     * supply.
     */
    class Factory(
        private val stationId: String,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // isAssignableFrom also accepts a request for ViewModel itself or any supertype; an
            // unrelated class throws.
            if (modelClass.isAssignableFrom(StationDetailViewModel::class.java)) {
                return StationDetailViewModel(stationId) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
