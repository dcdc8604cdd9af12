/*
 * Holds the samples kept by filtering, their indices, and counts of samples rejected for each
 * reason.
 */
package com.example.dalnetec.location

data class GpsFilterResult(
    val kept: List<GpsRawSample>,
    val keptIndices: List<Int>,
    val rejectedPoorAccuracy: Int,
    val rejectedOutlier: Int,
)
