/*
 * Holds a captured GPS fix with counts of used and rejected samples and four warning flags;
 * altitude, spread and mean accuracy may each be null.
 */
package com.example.dalnetec.location

data class GpsCaptureResult(
    val latitude: Double,
    val longitude: Double,
    val altitudeMeters: Double?,
    val sampleCount: Int,
    val rejectedPoorAccuracyCount: Int,
    val rejectedOutlierCount: Int,
    val spreadMeters: Double?,
    val meanAccuracyMeters: Float?,
    val fewSamplesWarning: Boolean,
    val poorAccuracyWarning: Boolean,
    val outliersRejectedWarning: Boolean,
    val altitudeEllipsoidWarning: Boolean,
)
