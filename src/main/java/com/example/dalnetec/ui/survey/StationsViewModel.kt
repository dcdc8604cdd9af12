/*
 * Exposes the current project id, the station list and the shot list as read-only flows, and
 * forwards station and shot creation to the survey repository. Each add method runs on
 * viewModelScope and reports the repository's answer through a callback, so the callback runs
 * later and is skipped if the ViewModel is cleared mid-call. addShotToNewStation works in two
 * steps: it resolves or creates the arrival station from a code, then adds the shot to that
 * station.
 */
package com.example.dalnetec.ui.survey

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.data.ProjectRepository
import com.example.dalnetec.data.SurveyRepository
import com.example.dalnetec.data.SurveyShot
import com.example.dalnetec.data.SurveyStation
import com.example.dalnetec.data.survey.SurveyShotAddResult
import com.example.dalnetec.data.survey.SurveyShotValidationError
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class StationsViewModel : ViewModel() {

    /**
     * A getter rather than a stored value, so every access reads whatever repository AppContainer
     * holds at that moment.
     */
    private val survey: SurveyRepository
        get() = AppContainer.surveyRepository

    private val projects: ProjectRepository
        get() = AppContainer.projectRepository

    /**
     * The flow comes straight from the repository, and this class keeps no copy of its own.
     */
    val currentProjectId: StateFlow<String?>
        get() = projects.currentProjectId

    val stations: StateFlow<List<SurveyStation>>
        get() = survey.stations

    val shots: StateFlow<List<SurveyShot>>
        get() = survey.shots

    fun addStation(
        code: String,
        eastingM: Double,
        northingM: Double,
        altitudeM: Double,
        isReference: Boolean,
        positionLocked: Boolean,
        note: String?,
        onResult: (String?) -> Unit,
    ) {
        // The callback gets exactly the nullable string that addStation returns.
        viewModelScope.launch {
            onResult(
                survey.addStation(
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

    fun addShot(
        fromStationId: String,
        toStationId: String?,
        lengthM: Double,
        azimuthDeg: Double,
        clinoDeg: Double,
        note: String?,
        /** Optional left/right and up/down distances, in metres. */
        lgM: Double? = null,
        ldM: Double? = null,
        htM: Double? = null,
        bsM: Double? = null,
        onResult: (SurveyShotAddResult) -> Unit = {},
    ) {
        viewModelScope.launch {
            // Arguments are positional, and the four optional distances are all Double?, so
            // reordering them here would still compile but store the wrong values.
            val res = survey.addShot(
                fromStationId,
                toStationId,
                lengthM,
                azimuthDeg,
                clinoDeg,
                note,
                lgM,
                ldM,
                htM,
                bsM,
            )
            // The callback defaults to a no-op, so callers may ignore the result.
            onResult(res)
        }
    }

    fun addShotToNewStation(
        fromStationId: String,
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
            // A null here means no station could be found or made for the code, so the code stops
            // before any shot is written.
            val targetId = survey.resolveOrCreateArrivalStation(newCode)
            if (targetId == null) {
                // The failure uses the same result type as addShot's results, so callers handle
                // both outcomes in one place.
                onResult(SurveyShotAddResult.Failure(SurveyShotValidationError.ARRIVAL_CODE_UNRESOLVED))
                return@launch
            }
            val res = survey.addShot(
                fromStationId,
                targetId,
                lengthM,
                azimuthDeg,
                clinoDeg,
                note,
                lgM,
                ldM,
                htM,
                bsM,
            )
            onResult(res)
        }
    }
}
