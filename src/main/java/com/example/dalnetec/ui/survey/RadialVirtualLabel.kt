/*
 * Builds the next radial label `<depStationCode>_R<n>`, where n is one more than the highest
 * numeric suffix among the pending labels and the station's saved shots that have no arrival
 * station.
 */
package com.example.dalnetec.ui.survey

import com.example.dalnetec.data.SurveyShot

import kotlin.math.max

private fun maxRadialIndexForPrefix(prefix: String, labels: Iterable<String>): Int {
    var max = 0
    for (l in labels) {
        if (l.startsWith(prefix)) {
            // Non-integer suffixes are skipped, and with no match the result stays 0, so the first
            // label ends in R1.
            val n = l.removePrefix(prefix).toIntOrNull() ?: continue
            if (n > max) max = n
        }
    }
    return max
}

fun nextRadialVirtualLabel(
    depStationCode: String,
    fromStationId: String,
    shots: List<SurveyShot>,
    pendingVirtualLabels: List<String>,
): String {
    val prefix = "${depStationCode}_R"
    val fromShots = shots
        .filter { it.fromStationId == fromStationId && it.toStationId == null }
        .mapNotNull { it.radialVirtualArrivalCode }
    val fromDb = maxRadialIndexForPrefix(prefix, fromShots)
    val fromPending = maxRadialIndexForPrefix(prefix, pendingVirtualLabels)
    val index = max(fromDb, fromPending) + 1
    return "$prefix$index"
}
