/*
 * Holds one combined GPS position with its spread and sample count; mean accuracy may be null.
 */
package com.example.dalnetec.location

data class GpsAggregate(
    val latitude: Double,
    val longitude: Double,
    val meanAccuracyMeters: Float?,
    val spreadMeters: Double,
    val sampleCount: Int,
)
