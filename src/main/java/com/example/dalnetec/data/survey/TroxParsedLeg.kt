/*
 * Holds one parsed survey leg: station codes, length, azimuth and clino angles, optional values,
 * and the raw source line.
 */
package com.example.dalnetec.data.survey

data class TroxParsedLeg(
    val fromCode: String,
    val toCode: String?,
    val lengthM: Double,
    val azimuthDeg: Double,
    val clinoDeg: Double,
    val gM: Double?,
    val dM: Double?,
    val hM: Double?,
    val bM: Double?,
    val sourceLine: String
)
