/*
 * Captures one stabilized GNSS position by sampling raw GPS fixes and then reducing them to a
 * single result. After the permission and provider checks, a listener on the main looper stores
 * fixes, spaced at least one measurement interval apart, into two parallel lists: samples and
 * locations. A polling loop reports progress every 500 ms and stops once both the base duration
 * and the good-sample target are met, or once the maximum duration is reached. The kept fixes are
 * then filtered and aggregated, and their MSL altitude is averaged; because the lists are
 * parallel, the filter's kept indices address both lists.
 */
package com.example.dalnetec.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.altitude.AltitudeConverter
import android.os.Build
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.location.LocationCompat
import androidx.core.location.altitude.AltitudeConverterCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

fun hasFineLocationPermission(context: Context): Boolean {
  return ContextCompat.checkSelfPermission(
    context,
    Manifest.permission.ACCESS_FINE_LOCATION,
  ) == PackageManager.PERMISSION_GRANTED
}

fun isGpsProviderEnabled(context: Context): Boolean {
  // A missing location service counts as disabled, so the capture fails with ProviderDisabled
  // instead of throwing.
  val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
  return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
}

/**
 * Collects raw GNSS fixes until at least [baseDurationMs] has passed and [targetGoodSamples]
 * survive outlier rejection, or until [maxDurationMs] is reached, then aggregates.
 */
suspend fun captureStabilizedGps(
  context: Context,
  baseDurationMs: Long = GPS_BASE_DURATION_MS,
  maxDurationMs: Long = GPS_MAX_DURATION_MS,
  targetGoodSamples: Int = GPS_TARGET_GOOD_SAMPLES,
  minGoodSamples: Int = GPS_MIN_GOOD_SAMPLES,
  onProgress: ((elapsedMs: Long, goodSamples: Int, targetGoodSamples: Int) -> Unit)? = null,
): Result<GpsCaptureResult> {
  if (!hasFineLocationPermission(context)) {
    return Result.failure(GpsCaptureException(GpsCaptureError.PermissionDenied))
  }
  if (!isGpsProviderEnabled(context)) {
    return Result.failure(GpsCaptureException(GpsCaptureError.ProviderDisabled))
  }

  // The listener and the polling loop both run on the main thread, so the two lists are mutated
  // and read there without locking.
  return withContext(Dispatchers.Main) {
    val app = context.applicationContext
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val samples = mutableListOf<GpsRawSample>()
    val locations = mutableListOf<Location>()
    val measurementIntervalMs = gpsMeasurementIntervalMs(baseDurationMs, targetGoodSamples)
    val startedAt = System.currentTimeMillis()
    // With the isEmpty check, the first fix is always stored; for example, with a 1000 ms
    // interval, fixes at 300, 900 and 1400 ms store 300, skip 900 (600 < 1000) and store 1400
    // (1100).
    var lastStoredAtMs = -measurementIntervalMs

    val listener = LocationListener { location ->
      if (
        location.latitude.isFinite() &&
          location.longitude.isFinite()
      ) {
        val elapsedMs = System.currentTimeMillis() - startedAt
        if (
          samples.isEmpty() ||
            elapsedMs - lastStoredAtMs >= measurementIntervalMs
        ) {
          lastStoredAtMs = elapsedMs
          samples.add(
            GpsRawSample(
              latitude = location.latitude,
              longitude = location.longitude,
              accuracyMeters = if (location.hasAccuracy() && location.accuracy > 0f) {
                location.accuracy
              } else {
                null
              },
            ),
          )
          // This copy is kept for altitude resolution and is added in step with samples, so index
          // i refers to the same fix in both lists.
          locations.add(Location(location))
          // The filter reruns over every stored sample on each new fix, so the progress count
          // reflects outlier rejection as it currently stands.
          val goodCount = filterGpsSamples(samples).kept.size
          onProgress?.invoke(elapsedMs, goodCount, targetGoodSamples)
        }
      }
    }

    try {
      locationManager.requestLocationUpdates(
        LocationManager.GPS_PROVIDER,
        500L,
        0f,
        listener,
        Looper.getMainLooper(),
      )

      // This first wait gives the listener a chance to deliver a fix before the first progress
      // report.
      delay(500L)
      var elapsed = 0L
      while (true) {
        elapsed = System.currentTimeMillis() - startedAt
        val goodCount = filterGpsSamples(samples).kept.size
        onProgress?.invoke(elapsed, goodCount, targetGoodSamples)

        // For example, with a 10 s base and a target of 8, reaching 8 good samples at 6 s keeps
        // polling until 10 s.
        if (elapsed >= baseDurationMs && goodCount >= targetGoodSamples) break
        if (elapsed >= maxDurationMs) break
        delay(500L)
      }
    } finally {
      // This runs even when the coroutine is cancelled during delay, so the listener never
      // outlives the capture.
      locationManager.removeUpdates(listener)
    }

    if (samples.isEmpty()) {
      return@withContext Result.failure(GpsCaptureException(GpsCaptureError.NoFix))
    }

    val filtered = filterGpsSamples(samples)
    val aggregated = aggregateGpsSamples(filtered.kept)
      ?: return@withContext Result.failure(GpsCaptureException(GpsCaptureError.NoFix))

    // A count below minGoodSamples fails the capture; a count at or above it but below the target
    // succeeds with fewSamplesWarning set.
    if (aggregated.sampleCount < minGoodSamples) {
      return@withContext Result.failure(GpsCaptureException(GpsCaptureError.NoFix))
    }

    val keptLocations = filtered.keptIndices.map { idx -> locations[idx] }
    // Altitude conversion runs off the main thread.
    val altitudeResult = withContext(Dispatchers.IO) {
      resolveMeanMslAltitude(app, keptLocations)
    }

    Result.success(
      GpsCaptureResult(
        latitude = aggregated.latitude,
        longitude = aggregated.longitude,
        altitudeMeters = altitudeResult.meters,
        sampleCount = aggregated.sampleCount,
        rejectedPoorAccuracyCount = filtered.rejectedPoorAccuracy,
        rejectedOutlierCount = filtered.rejectedOutlier,
        spreadMeters = aggregated.spreadMeters,
        meanAccuracyMeters = aggregated.meanAccuracyMeters,
        fewSamplesWarning = aggregated.sampleCount < targetGoodSamples,
        poorAccuracyWarning = aggregated.meanAccuracyMeters?.let { it > GPS_WARN_MEAN_ACCURACY_M } == true,
        outliersRejectedWarning = filtered.rejectedPoorAccuracy > 0 || filtered.rejectedOutlier > 0,
        altitudeEllipsoidWarning = altitudeResult.usedEllipsoidFallback,
      ),
    )
  }
}

private data class MeanAltitude(
  val meters: Double?,
  val usedEllipsoidFallback: Boolean,
)

private data class SampleAltitude(
  val meters: Double,
  val usedEllipsoidFallback: Boolean,
)

@SuppressLint("NewApi")
private fun resolveMeanMslAltitude(
  context: Context,
  samples: List<Location>,
): MeanAltitude {
  /**
   * Fixes without altitude are dropped; if none remain, the altitude is null and no fallback is
   * flagged, and a single fallback sample flags the whole mean.
   */
  val entries = samples.mapNotNull { resolveSampleMslAltitude(context, it) }
  if (entries.isEmpty()) return MeanAltitude(null, false)
  return MeanAltitude(
    meters = entries.map { it.meters }.average(),
    usedEllipsoidFallback = entries.any { it.usedEllipsoidFallback },
  )
}

@SuppressLint("NewApi")
private fun resolveSampleMslAltitude(context: Context, sample: Location): SampleAltitude? {
  if (!sample.hasAltitude()) return null
  // On API 34 and above, an MSL altitude already present on the fix is used as is.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && sample.hasMslAltitude()) {
    return SampleAltitude(sample.mslAltitudeMeters, usedEllipsoidFallback = false)
  }
  // The converter writes into a copy, so the caller's Location is left unchanged.
  val workingCopy = Location(sample)
  try {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      AltitudeConverter().addMslAltitudeToLocation(context, workingCopy)
    } else {
      AltitudeConverterCompat.addMslAltitudeToLocation(context, workingCopy)
    }
  } catch (_: Exception) {
    // If conversion throws, the fix's own altitude, which is above the WGS84 ellipsoid, is used
    // and flagged as a fallback.
    return SampleAltitude(sample.altitude, usedEllipsoidFallback = true)
  }

  // LocationCompat reads the MSL altitude that either converter wrote, below API 34 as well.
  return if (LocationCompat.hasMslAltitude(workingCopy)) {
    SampleAltitude(LocationCompat.getMslAltitudeMeters(workingCopy), usedEllipsoidFallback = false)
  } else {
    // If the converter finished but wrote no MSL altitude, the result falls back to the ellipsoid
    // altitude.
    SampleAltitude(workingCopy.altitude, usedEllipsoidFallback = true)
  }
}
