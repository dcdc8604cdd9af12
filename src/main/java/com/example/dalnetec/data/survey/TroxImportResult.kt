/*
 * Import outcome: success flag, message, and counts of stations and legs.
 */
package com.example.dalnetec.data.survey

data class TroxImportResult(
    val success: Boolean,
    val message: String,
    val stationsCreated: Int = 0,
    val legsImported: Int = 0,
)
