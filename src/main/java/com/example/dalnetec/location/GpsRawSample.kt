package com.example.dalnetec.location

/** Single raw GNSS fix captured during GPS stabilization. */
data class GpsRawSample(
  val latitude: Double,
  val longitude: Double,
  val accuracyMeters: Float?,
)
