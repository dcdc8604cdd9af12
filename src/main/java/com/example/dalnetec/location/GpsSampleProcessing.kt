package com.example.dalnetec.location

/** Ancien nom de [GPS_BASE_DURATION_MS], en millisecondes. */
@Deprecated("Renommé en GPS_BASE_DURATION_MS", ReplaceWith("GPS_BASE_DURATION_MS"))
const val GPS_STABILIZATION_MS: Long = 45_000L

/**
 * Échantillons dont la précision horizontale (rayon 68 %, `Location.accuracy`) dépasse ce
 * seuil sont écartés du calcul.
 */
const val GPS_MAX_ACCEPT_ACCURACY_M: Float = 12f

/**
 * Un échantillon s'écartant du centre robuste (médiane) de plus de `max(GPS_MIN_OUTLIER_THRESHOLD_M,
 * GPS_OUTLIER_MAD_FACTOR × MAD)` est considéré comme aberrant et exclu de la moyenne.
 */
const val GPS_OUTLIER_MAD_FACTOR: Double = 2.5

/** Plancher (en mètres) du seuil d'aberrance, utilisé quand la dispersion MAD est quasi nulle. */
const val GPS_MIN_OUTLIER_THRESHOLD_M: Double = 1.5

/**
 * Seuil « bon » pour la moyenne horizontale (précision rayon 68 %).
 */
const val GPS_WARN_MEAN_ACCURACY_M: Float = 8f

/**
 * Nombre de bons échantillons recherché pendant la mesure.
 */
const val GPS_TARGET_GOOD_SAMPLES: Int = 12

/**
 * Plancher de bons échantillons.
 */
const val GPS_MIN_GOOD_SAMPLES: Int = 6

/**
 * Durée de base de la phase de mesure, en millisecondes.
 */
const val GPS_BASE_DURATION_MS: Long = 45_000L

/**
 * Plafond dur de durée de mesure, en millisecondes.
 */
const val GPS_MAX_DURATION_MS: Long = 60_000L

/**
 * Ancien nom de [GPS_TARGET_GOOD_SAMPLES].
 */
@Deprecated("Renommé en GPS_TARGET_GOOD_SAMPLES", ReplaceWith("GPS_TARGET_GOOD_SAMPLES"))
const val GPS_MIN_SAMPLES: Int = 12

/** Intervalle entre mesures, cadencé pour obtenir ~GPS_TARGET_GOOD_SAMPLES mesures en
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

/** Précision horizontale exploitable d'un échantillon brut. */
fun passesGpsAccuracyGate(
    sample: GpsRawSample,
    maxAccuracyM: Float = GPS_MAX_ACCEPT_ACCURACY_M,
): Boolean {
    // A sample with no accuracy passes the gate. An accuracy of zero or less fails it.
    val acc = sample.accuracyMeters ?: return true
    return acc > 0f && acc <= maxAccuracyM
}

/**
 * Filtre les échantillons GPS :
 * 1. rejette ceux dont la précision dépasse [maxAccuracyM] ;
 * 2. exclut les aberrents via distance au centre robuste (médiane) + MAD.
 *
 * Retourne toujours un résultat : si rien ne survit (entrée vide ou tout écarté),
 * `kept` est vide et le caller décide de l'échec explicite.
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
    // On parcourt `afterAccuracy` (et non `samples`) : l'index `i` ci-dessous est donc un
    // index dans cette liste intermédiaire — à convertir via `afterAccuracyIndices[i]`,
    // sinon on tombe à côté des bons indices dès qu'au moins un échantillon a été
    // rejeté en étape 1 (précision).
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
 * Agrège les échantillons retenus en lat/lon représentatifs pondérés par 1/accuracy²,
 * et produit un étalement horizontal. Null si la liste est vide.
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
 * Distance horizontale haversine en mètres entre deux points lat/lon WGS84.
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
