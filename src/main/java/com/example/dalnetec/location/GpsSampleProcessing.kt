package com.example.dalnetec.location

/** Former name of [GPS_BASE_DURATION_MS], in milliseconds. */
@Deprecated("Renamed to GPS_BASE_DURATION_MS", ReplaceWith("GPS_BASE_DURATION_MS"))
const val GPS_STABILIZATION_MS: Long = 45_000L

/**
 * Samples whose horizontal accuracy (68 % radius, `Location.accuracy`) exceeds this
 * threshold are left out of the computation.
 */
const val GPS_MAX_ACCEPT_ACCURACY_M: Float = 12f

/**
 * A sample farther from the robust centre (median) than `max(GPS_MIN_OUTLIER_THRESHOLD_M,
 * GPS_OUTLIER_MAD_FACTOR × MAD)` counts as an outlier and is left out of the mean.
 */
const val GPS_OUTLIER_MAD_FACTOR: Double = 2.5

/** Floor (in metres) of the outlier threshold, used when the MAD spread is nearly zero. */
const val GPS_MIN_OUTLIER_THRESHOLD_M: Double = 1.5

/**
 * "Good" threshold for the horizontal mean (68 % radius accuracy).
 */
const val GPS_WARN_MEAN_ACCURACY_M: Float = 8f

/**
 * Number of good samples sought during the measurement.
 */
const val GPS_TARGET_GOOD_SAMPLES: Int = 12

/**
 * Minimum number of good samples.
 */
const val GPS_MIN_GOOD_SAMPLES: Int = 6

/**
 * Base duration of the measurement phase, in milliseconds.
 */
const val GPS_BASE_DURATION_MS: Long = 45_000L

/**
 * Hard cap on the measurement duration, in milliseconds.
 */
const val GPS_MAX_DURATION_MS: Long = 60_000L

/**
 * Former name of [GPS_TARGET_GOOD_SAMPLES].
 */
@Deprecated("Renamed to GPS_TARGET_GOOD_SAMPLES", ReplaceWith("GPS_TARGET_GOOD_SAMPLES"))
const val GPS_MIN_SAMPLES: Int = 12

/** Interval between measurements, paced to get ~GPS_TARGET_GOOD_SAMPLES measurements in
 *  [durationMs]. */
fun gpsMeasurementIntervalMs(
    durationMs: Long = GPS_BASE_DURATION_MS,
    targetSamples: Int = GPS_TARGET_GOOD_SAMPLES,
): Long {
    // This aims at twice the target count. Example: 45 000 / 24 = 1 875 ms, which stays as is. 60
    // 000 / 24 = 2 500 ms, which is clamped to 2 000 ms.
    val interval = durationMs / (targetSamples * 2)
    return interval.coerceIn(500L, 2_000L)
}

/** Whether a raw sample's horizontal accuracy is usable. */
fun passesGpsAccuracyGate(
    sample: GpsRawSample,
    maxAccuracyM: Float = GPS_MAX_ACCEPT_ACCURACY_M,
): Boolean {
    // A sample with no accuracy passes the gate. An accuracy of zero or less fails it.
    val acc = sample.accuracyMeters ?: return true
    return acc > 0f && acc <= maxAccuracyM
}

/**
 * Filters GPS samples:
 * 1. rejects those whose accuracy exceeds [maxAccuracyM];
 * 2. excludes outliers by distance to the robust centre (median) + MAD.
 *
 * Always returns a result: if nothing survives (empty input or everything rejected),
 * `kept` is empty and the caller decides on the explicit failure.
 */
fun filterGpsSamples(
    samples: List<GpsRawSample>,
    maxAccuracyM: Float = GPS_MAX_ACCEPT_ACCURACY_M,
    outlierMadFactor: Double = GPS_OUTLIER_MAD_FACTOR,
    minOutlierThresholdM: Double = GPS_MIN_OUTLIER_THRESHOLD_M,
): GpsFilterResult {
    if (samples.isEmpty()) {
        return GpsFilterResult(emptyList(), emptyList(), 0, 0)
    }

    var rejectedByAccuracy = 0
    val afterAccuracy = ArrayList<GpsRawSample>()
    val afterAccuracyIndices = ArrayList<Int>()
    samples.forEachIndexed { idx, s ->
        if (passesGpsAccuracyGate(s, maxAccuracyM)) {
            afterAccuracy.add(s)
            afterAccuracyIndices.add(idx)
        } else {
            rejectedByAccuracy++
        }
    }
    // With fewer than 3 samples left, the median and spread are not worth much, so the outlier
    // step is skipped: every sample that passed the accuracy gate is kept, and the outlier count
    // is 0.
    if (afterAccuracy.size < 3) {
        return GpsFilterResult(afterAccuracy, afterAccuracyIndices, rejectedByAccuracy, 0)
    }

    // Latitude and longitude each get their own median, so the centre need not match any single
    // sample.
    val centerLat = median(afterAccuracy.map { it.latitude })
    val centerLon = median(afterAccuracy.map { it.longitude })
    val distances = afterAccuracy.map { s ->
        horizontalDistanceMeters(centerLat, centerLon, s.latitude, s.longitude)
    }
    // This is the median distance to the per-axis median centre. Example: with a median of 2 m,
    // the cut-off is max(1.5, 5.0) = 5 m. With a median of 0.4 m, 1.0 is below the 1.5 m floor, so
    // the cut-off is 1.5 m.
    val mad = median(distances)
    val threshold = maxOf(minOutlierThresholdM, mad * outlierMadFactor)

    var rejectedAsOutlier = 0
    // This walks `afterAccuracy` (not `samples`), so the index `i` below is an
    // index into that intermediate list — convert it through `afterAccuracyIndices[i]`,
    // or the indices go wrong as soon as at least one sample was
    // rejected in step 1 (accuracy).
    val kept = ArrayList<GpsRawSample>()
    val keptIndices = ArrayList<Int>()
    for (i in afterAccuracy.indices) {
        if (distances[i] <= threshold) {
            kept.add(afterAccuracy[i])
            keptIndices.add(afterAccuracyIndices[i])
        } else {
            rejectedAsOutlier++
        }
    }
    return GpsFilterResult(kept, keptIndices, rejectedByAccuracy, rejectedAsOutlier)
}

/**
 * Aggregates the kept samples into a representative lat/lon weighted by 1/accuracy²,
 * and gives a horizontal spread. Null if the list is empty.
 */
fun aggregateGpsSamples(samples: List<GpsRawSample>): GpsAggregate? {
    if (samples.isEmpty()) return null
    var weightSum = 0.0
    var latSum = 0.0
    var lonSum = 0.0
    for (s in samples) {
        val w = sampleWeight(s)
        latSum += s.latitude * w
        lonSum += s.longitude * w
        weightSum += w
    }
    if (weightSum <= 0.0) return null
    val repLat = latSum / weightSum
    val repLon = lonSum / weightSum

    val accuracies = samples.mapNotNull { s ->
        s.accuracyMeters?.takeIf { it > 0f }
    }
    // This is a plain mean, not weighted. Samples with no accuracy are left out, and the result is
    // null if none has one.
    val meanAcc = if (accuracies.isEmpty()) null
    else (accuracies.average()).toFloat()

    // Spread is the distance of the farthest kept sample from the weighted centre, not an average.
    val spread = samples.maxOf { s ->
        horizontalDistanceMeters(repLat, repLon, s.latitude, s.longitude)
    }

    return GpsAggregate(
        latitude = repLat,
        longitude = repLon,
        meanAccuracyMeters = meanAcc,
        spreadMeters = spread,
        sampleCount = samples.size,
    )
}

private fun sampleWeight(s: GpsRawSample): Double {
    // With no accuracy, or one of zero or less, the weight is 1.0, the same as a 1 m accuracy.
    // Example: 2 m gives 0.25 and 4 m gives 0.0625, so halving the radius counts four times as
    // much.
    val acc = s.accuracyMeters?.takeIf { it > 0f } ?: return 1.0
    return 1.0 / (acc * acc)
}

private fun median(values: List<Double>): Double {
    // An empty list gives 0.0. Both callers here only pass non-empty lists.
    if (values.isEmpty()) return 0.0
    val sorted = values.sorted()
    val mid = sorted.size / 2
    // With an even count, the two middle values are averaged: [1, 2, 3, 4] gives 2.5.
    return if (sorted.size % 2 == 0) (sorted[mid - 1] + sorted[mid]) / 2.0
    else sorted[mid]
}

/**
 * Horizontal haversine distance in metres between two WGS84 lat/lon points.
 */
fun horizontalDistanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val earthRadiusM = 6_371_000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = Math.pow(Math.sin(dLat / 2.0), 2.0) +
        Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
        Math.pow(Math.sin(dLon / 2.0), 2.0)
    val c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a))
    return earthRadiusM * c
}
