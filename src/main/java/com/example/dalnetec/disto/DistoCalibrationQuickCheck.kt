/*
 * Scores a six-shot calibration quick check by comparing every shot's azimuth, clino, roll and
 * length with the first shot, and by checking roll steps between consecutive shots. analyze
 * expects the samples in shot order, two per vertex. It folds them into running maxima, then
 * passes the largest angular deviation and the length check to levelFor, where bumpLevel raises
 * the grade by one when the length check fails. storedAngularMetricsDeg rounds the angular maxima
 * in a fixed order for storage.
 */
package com.example.dalnetec.disto

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.round

/**
 * Disto calibration – quick check (6 full measurements, 3 vertices × 2 shots).
 * The first sample serves as the reference.
 */
internal object DistoCalibrationQuickCheck {

    /**
     * Grade bounds are inclusive upper limits in degrees, tested in ascending order by levelFor.
     */
    const val LEVEL_GOOD_MAX_DEG: Double = 0.5
    const val LEVEL_YELLOW_MAX_DEG: Double = 0.75
    const val LEVEL_ORANGE_MAX_DEG: Double = 1.0
    const val LENGTH_ALERT_TOLERANCE_M: Double = 0.15

    /** Number of stored angular metrics ([Result.storedAngularMetricsDeg]). */
    const val STORED_METRIC_COUNT: Int = 8
    const val MEASURES_PER_VERTEX: Int = 2
    const val POSITION_COUNT: Int = 3
    const val SHOT_COUNT: Int = MEASURES_PER_VERTEX * POSITION_COUNT
    const val EXPECTED_VERTEX_FLIP_DEG: Double = 180.0
    /**
     * Any overall angular deviation above this is ALERT.
     */
    const val ANGULAR_ALERT_THRESHOLD_DEG: Double = LEVEL_ORANGE_MAX_DEG

    enum class CalibCheckLevel { GOOD, YELLOW, ORANGE, ALERT }

    data class Sample(
        val index: Int,
        val azimuthDeg: Double,
        val clinoDeg: Double,
        val rollDeg: Double,
        val lengthM: Double,
    ) {
        companion object {
            /**
             * The caller supplies the index, and analyze relies on list order rather than on this
             * field.
             */
            fun fromPacket(index: Int, packet: DistoXLegPacket): Sample = Sample(
                index = index,
                azimuthDeg = packet.azimuthDeg,
                clinoDeg = packet.clinoDeg,
                rollDeg = packet.rollDeg,
                lengthM = packet.lengthM,
            )
        }
    }

    data class Result(
        val maxAzimuthDeviationDeg: Double,
        val maxClinoDeviationDeg: Double,
        val maxRollStepDeviationDeg: Double,
        val maxVertexFlipDeviationDeg: Double,
        /** Worst roll deviation of any shot from the first sample. */
        val maxShotRollDeviationDeg: Double,
        val maxShotAzimuthDeviationDeg: Double,
        val maxShotClinoDeviationDeg: Double,
        val maxLengthDeviationM: Double,
        val overallMaxAngularDeg: Double,
        val level: CalibCheckLevel,
        val passed: Boolean,
        val distanceOk: Boolean,
    ) {
        /**
         * Angular metrics rounded to hundredths of a degree, in a fixed storage order.
         */
        fun storedAngularMetricsDeg(): DoubleArray = doubleArrayOf(
            roundCentidegree(maxAzimuthDeviationDeg),
            roundCentidegree(maxClinoDeviationDeg),
            roundCentidegree(maxRollStepDeviationDeg),
            roundCentidegree(maxVertexFlipDeviationDeg),
            roundCentidegree(overallMaxAngularDeg),
            roundCentidegree(maxShotRollDeviationDeg),
            roundCentidegree(maxShotAzimuthDeviationDeg),
            roundCentidegree(maxShotClinoDeviationDeg),
        )
    }

    /** Returns [Result], or null if the sample count is not [SHOT_COUNT]. */
    fun analyze(samples: List<Sample>): Result? {
        // The index logic below assumes exactly six shots, paired per vertex as indices (0,1),
        // (2,3) and (4,5).
        if (samples.size != SHOT_COUNT) return null

        var maxAz = 0.0
        var maxClino = 0.0
        var maxRoll = 0.0
        var maxVertexFlip = 0.0
        var maxLen = 0.0
        val betweenVertexRollSteps = mutableListOf<Double>()

        var maxShotRoll = 0.0
        var maxShotAz = 0.0
        var maxShotClino = 0.0

        val first = samples.first()

        // Deviations of each shot from the first sample.
        for (sample in samples) {
            maxShotAz = max(maxShotAz, angularDifferenceDeg(sample.azimuthDeg, first.azimuthDeg))
            maxShotClino = max(maxShotClino, abs(sample.clinoDeg - first.clinoDeg))
            maxShotRoll = max(maxShotRoll, angularDifferenceDeg(sample.rollDeg, first.rollDeg))
        }

        // Starts at 1 because the first sample is the reference and would deviate by zero.
        for (i in 1 until SHOT_COUNT) {
            val current = samples[i]
            val prev = samples[i - 1]
            maxAz = max(maxAz, angularDifferenceDeg(current.azimuthDeg, first.azimuthDeg))
            maxClino = max(maxClino, abs(current.clinoDeg - first.clinoDeg))
            maxLen = max(maxLen, abs(current.lengthM - first.lengthM))

            // Within a vertex the roll turns by 180° between the two measurements;
            // steps between vertices are stored and compared separately.
            val step = angularDifferenceDeg(current.rollDeg, prev.rollDeg)
            // Odd i (1, 3, 5) is the second shot of a vertex and should flip roll by 180°, and
            // even i (2, 4) crosses to the next vertex. Example: prev roll 10°, current 185°, step
            // 175°, flip deviation 5°.
            if (i % MEASURES_PER_VERTEX == 1) {
                maxVertexFlip = max(maxVertexFlip, angularDifferenceDeg(step, EXPECTED_VERTEX_FLIP_DEG))
            } else {
                betweenVertexRollSteps.add(step)
            }
        }

        // Roll steps between vertices are compared with the first of them.
        val refStep = if (betweenVertexRollSteps.size >= 2) betweenVertexRollSteps.first() else 0.0
        // Six shots give two between-vertex steps, so maxRoll is how far the second step is from
        // the first. With fewer than two steps the loop does not run and maxRoll stays 0.
        for (j in 1 until betweenVertexRollSteps.size) {
            maxRoll = max(maxRoll, angularDifferenceDeg(betweenVertexRollSteps[j], refStep))
        }

        // The per-shot maxima and the length deviation are reported but do not feed the grade.
        val overallAngular = maxOf(maxAz, maxClino, maxRoll, maxVertexFlip)
        // Example: lengths 5.00 m and 5.20 m differ by 0.20 m, above the 0.15 m tolerance, so
        // distanceOk is false.
        val distanceOk = maxLen <= LENGTH_ALERT_TOLERANCE_M
        val level = levelFor(overallMaxAngularDeg = overallAngular, distanceOk = distanceOk)
        // ORANGE still counts as passed, and only ALERT fails.
        val passed = level != CalibCheckLevel.ALERT
        return Result(
            maxAzimuthDeviationDeg = maxAz,
            maxClinoDeviationDeg = maxClino,
            maxRollStepDeviationDeg = maxRoll,
            maxVertexFlipDeviationDeg = maxVertexFlip,
            maxShotRollDeviationDeg = maxShotRoll,
            maxShotAzimuthDeviationDeg = maxShotAz,
            maxShotClinoDeviationDeg = maxShotClino,
            maxLengthDeviationM = maxLen,
            overallMaxAngularDeg = overallAngular,
            level = level,
            passed = passed,
            distanceOk = distanceOk,
        )
    }

    /**
     * Example: 0.5° gives GOOD, 0.6° YELLOW, 1.0° ORANGE and 1.01° ALERT. With distanceOk false,
     * 0.6° becomes ORANGE.
     */
    fun levelFor(overallMaxAngularDeg: Double, distanceOk: Boolean): CalibCheckLevel {
        val angularLevel = when {
            overallMaxAngularDeg <= LEVEL_GOOD_MAX_DEG -> CalibCheckLevel.GOOD
            overallMaxAngularDeg <= LEVEL_YELLOW_MAX_DEG -> CalibCheckLevel.YELLOW
            overallMaxAngularDeg <= LEVEL_ORANGE_MAX_DEG -> CalibCheckLevel.ORANGE
            else -> CalibCheckLevel.ALERT
        }
        return if (!distanceOk) bumpLevel(angularLevel) else angularLevel
    }

    /**
     * Saturates at ALERT, so a failed length check cannot push past the worst grade.
     */
    fun bumpLevel(level: CalibCheckLevel): CalibCheckLevel = when (level) {
        CalibCheckLevel.GOOD -> CalibCheckLevel.YELLOW
        CalibCheckLevel.YELLOW -> CalibCheckLevel.ORANGE
        CalibCheckLevel.ORANGE, CalibCheckLevel.ALERT -> CalibCheckLevel.ALERT
    }

    /**
     * Example: 0.456° times 100 is 45.6, which rounds to 46 and gives 0.46°. kotlin.math.round
     * sends exact halves to the even neighbour.
     */
    fun roundCentidegree(deg: Double): Double = round(deg * 100.0) / 100.0

    /** Rounds a length in metres to centimetres. */
    fun roundLengthCentimeter(m: Double): Double = round(m * 100.0) / 100.0

    /**
     * Returns the shortest separation in [0, 180] across the 0/360 wrap, for example 350° and 10°
     * give 340, folded to 20. Because a roll step is already at most 180, its flip deviation is
     * 180 minus the step.
     */
    internal fun angularDifferenceDeg(a: Double, b: Double): Double {
        val raw = abs(a - b) % 360.0
        return if (raw > 180.0) 360.0 - raw else raw
    }
}
