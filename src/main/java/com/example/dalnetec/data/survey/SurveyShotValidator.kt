/*
 * Checks a proposed shot and returns the first rule it breaks, or null when it passes. The list
 * overload checks the project and departure id, then delegates to the callback overload with a
 * lookup over the given stations, so both keep one order: project, ends, length, azimuth, clino,
 * then profile dimensions. Azimuth only has to be finite here; normalizeAzimuthDeg folds it into
 * [0, 360).
 */
package com.example.dalnetec.data.survey

import com.example.dalnetec.data.SurveyStation

object SurveyShotValidator {

    const val MIN_CLINO_DEG = -90.0
    const val MAX_CLINO_DEG = 90.0
    const val MAX_LENGTH_M = 10_000.0

    /**
     * Non-finite input comes back unchanged so validate can still report it.
     */
    fun normalizeAzimuthDeg(azimuthDeg: Double): Double {
        if (!azimuthDeg.isFinite()) return azimuthDeg
        // Kotlin's % keeps the sign: -30 gives -30, plus 360 is 330; 725 gives 5.
        var a = azimuthDeg % 360.0
        if (a < 0) a += 360.0
        return a
    }

    fun validate(
        projectId: String?,
        stations: List<SurveyStation>,
        fromStationId: String,
        toStationId: String?,
        lengthM: Double,
        azimuthDeg: Double,
        clinoDeg: Double,
        lgM: Double? = null,
        ldM: Double? = null,
        htM: Double? = null,
        bsM: Double? = null,
        /** Required only for a cul-de-sac (`toStationId == null`). */
        radialVirtualArrivalCode: String? = null
    ): SurveyShotValidationError? {
        if (projectId.isNullOrBlank()) return SurveyShotValidationError.NO_ACTIVE_PROJECT
        if (fromStationId.isBlank()) return SurveyShotValidationError.FROM_STATION_UNKNOWN
        return validate(
            projectId = projectId,
            stationExists = { id -> stations.any { it.id == id } },
            fromStationId = fromStationId,
            toStationId = toStationId,
            lengthM = lengthM,
            azimuthDeg = azimuthDeg,
            clinoDeg = clinoDeg,
            lgM = lgM,
            ldM = ldM,
            htM = htM,
            bsM = bsM,
            radialVirtualArrivalCode = radialVirtualArrivalCode
        )
    }

    /**
     * [stationExists] checks that both ends exist. For a cul-de-sac,
     * [toStationId] is null and [radialVirtualArrivalCode] must be given.
     */
    fun validate(
        projectId: String?,
        stationExists: (String) -> Boolean,
        fromStationId: String,
        toStationId: String?,
        lengthM: Double,
        azimuthDeg: Double,
        clinoDeg: Double,
        lgM: Double? = null,
        ldM: Double? = null,
        htM: Double? = null,
        bsM: Double? = null,
        radialVirtualArrivalCode: String? = null
    ): SurveyShotValidationError? {
        if (projectId.isNullOrBlank()) return SurveyShotValidationError.NO_ACTIVE_PROJECT
        // A blank id is reported as unknown before the lookup runs.
        if (fromStationId.isBlank()) return SurveyShotValidationError.FROM_STATION_UNKNOWN
        if (!stationExists(fromStationId)) return SurveyShotValidationError.FROM_STATION_UNKNOWN
        // A linked shot needs an existing arrival other than the departure; a cul-de-sac, with a
        // null arrival, instead needs a non-blank label, and the label gets no other check.
        if (toStationId != null) {
            if (toStationId.isBlank() || !stationExists(toStationId)) {
                return SurveyShotValidationError.TO_STATION_NOT_IN_PROJECT
            }
            if (toStationId == fromStationId) return SurveyShotValidationError.SAME_STATION
        } else {
            if (radialVirtualArrivalCode.isNullOrBlank()) {
                return SurveyShotValidationError.RADIAL_LABEL_REQUIRED
            }
        }

        // Zero, negative, non-finite or over MAX_LENGTH_M all report LENGTH_NOT_POSITIVE; exactly
        // 10 000 m passes.
        if (!lengthM.isFinite() || lengthM <= 0.0 || lengthM > MAX_LENGTH_M) {
            return SurveyShotValidationError.LENGTH_NOT_POSITIVE
        }
        if (!azimuthDeg.isFinite()) return SurveyShotValidationError.AZIMUTH_INVALID
        // Bounds are inclusive, so vertical shots at -90 or 90 pass.
        if (!clinoDeg.isFinite() || clinoDeg < MIN_CLINO_DEG || clinoDeg > MAX_CLINO_DEG) {
            return SurveyShotValidationError.CLINO_OUT_OF_RANGE
        }
        // Null dimensions are skipped; the first negative or non-finite one, such as lgM = -0.5,
        // ends the check.
        for (d in listOf(lgM, ldM, htM, bsM)) {
            if (d != null && (!d.isFinite() || d < 0.0)) {
                return SurveyShotValidationError.PROFILE_DIMENSION_NEGATIVE
            }
        }
        return null
    }
}
