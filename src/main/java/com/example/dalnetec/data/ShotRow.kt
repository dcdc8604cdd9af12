/*
 * Flat record of a length, azimuth and clino reading from fromId; toId, note and the lgM to bsM
 * values may be null.
 */
package com.example.dalnetec.data

internal data class ShotRow(
    val id: String,
    val fromId: String,
    val toId: String?,
    val lengthM: Double,
    val azimuthDeg: Double,
    val clinoDeg: Double,
    val lgM: Double?,
    val ldM: Double?,
    val htM: Double?,
    val bsM: Double?,
    val note: String?,
    val createdAt: Long
)
