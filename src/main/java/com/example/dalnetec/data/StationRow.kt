/*
 * Holds one station's id, code, reference and lock flags, dbE/dbN/dbZ values and creation time.
 */
package com.example.dalnetec.data

data class StationRow(
    val id: String,
    val code: String,
    val isReference: Boolean,
    val positionLocked: Boolean,
    val dbE: Double,
    val dbN: Double,
    val dbZ: Double,
    val createdAtEpochMillis: Long,
)
