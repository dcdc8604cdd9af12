/*
 * Reduces several shots of one leg to one reading: average takes the arithmetic mean of lengths
 * and clinos and the circular mean of azimuths, and records each spread. Averaged.withinTolerance
 * then compares those spreads with the three constants.
 */
package com.example.dalnetec.disto

/**
 * Merges DistoX / SAP6 shots of the same leg.
 * Length, azimuth (circular), clino (linear).
 */
object DistoLegAveraging {
    /**
     * Spreads are max minus min for length and clino, and the largest pairwise angular gap for
     * azimuth; each must be at or below its limit.
     */
    const val LENGTH_SPREAD_TOLERANCE_M = 0.05
    const val AZIMUTH_SPREAD_TOLERANCE_DEG = 1.5
    const val CLINO_SPREAD_TOLERANCE_DEG = 1.5

    data class Averaged(
        val lengthM: Double,
        val azimuthDeg: Double,
        val clinoDeg: Double,
        val lengthSpreadM: Double,
        val azimuthSpreadDeg: Double,
        val clinoSpreadDeg: Double,
    ) {
        val withinTolerance: Boolean
            get() =
                lengthSpreadM <= LENGTH_SPREAD_TOLERANCE_M &&
                    azimuthSpreadDeg <= AZIMUTH_SPREAD_TOLERANCE_DEG &&
                    clinoSpreadDeg <= CLINO_SPREAD_TOLERANCE_DEG
    }

    /**
     * Returns null for an empty list; a single packet gives its own values with all spreads 0.
     */
    fun average(packets: List<DistoXLegPacket>): Averaged? {
        if (packets.isEmpty()) return null
        val lengths = packets.map { it.lengthM }
        val clinos = packets.map { it.clinoDeg }
        val azimuths = packets.map { it.azimuthDeg }
        return Averaged(
            lengthM = lengths.average(),
            azimuthDeg = circularMeanDeg(azimuths),
            clinoDeg = clinos.average(),
            lengthSpreadM = lengths.max() - lengths.min(),
            azimuthSpreadDeg = maxPairwiseAngularSpreadDeg(azimuths),
            clinoSpreadDeg = clinos.max() - clinos.min(),
        )
    }

    fun circularMeanDeg(anglesDeg: List<Double>): Double {
        var sx = 0.0
        var sy = 0.0
        for (a in anglesDeg) {
            val r = Math.toRadians(a)
            sx += kotlin.math.sin(r)
            sy += kotlin.math.cos(r)
        }
        // atan2 takes the sine sum first, so 350° and 10° give sx = 0 and sy ≈ 1.97, hence a mean
        // of 0° rather than the arithmetic 180°.
        var mean = Math.toDegrees(kotlin.math.atan2(sx, sy))
        mean %= 360.0
        // Brings the result into [0, 360)
        mean = (mean + 360.0) % 360.0
        return mean
    }

    private fun maxPairwiseAngularSpreadDeg(anglesDeg: List<Double>): Double {
        var best = 0.0
        val n = anglesDeg.size
        for (i in 0 until n) {
            for (j in i + 1 until n) {
                val dist = angularDistanceDeg(anglesDeg[i], anglesDeg[j])
                if (dist > best) best = dist
            }
        }
        return best
    }

    private fun angularDistanceDeg(a: Double, b: Double): Double {
        var d = kotlin.math.abs(a - b) % 360.0
        // Takes the shorter way round: 350° and 10° give 340, which is folded to 20.
        if (d > 180.0) d = 360.0 - d
        return d
    }
}
