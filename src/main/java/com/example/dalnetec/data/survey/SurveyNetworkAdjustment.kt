/*
 * Adjusts survey station coordinates so they agree as closely as possible with the measured shots
 * between them. It first gives every station reachable by shots a starting position, working
 * outward from the fixed stations. It then repeats an update step: build one linear equation per
 * axis for each usable shot, form the normal equations and solve them by Gauss-Jordan. Each free
 * station's three unknowns sit in consecutive slots, ordered by the input station list;
 * unknownBaseIndex and solveLeastSquaresDelta must use the same ordering. Stations never reached
 * from a fixed station are left out of the result.
 */
package com.example.dalnetec.data.survey

import kotlin.math.abs

/**
 * Finds the correction vector δ (E, N, Alt increments per free station) that minimises ‖A·δ − l‖₂,
 * where each observation comes from a shot between a from station and a to station.
 *
 * Fixed stations: those marked as reference or with a locked position. With no reference, the
 * earliest by [createdAtEpochMillis] is fixed as well.
 *
 * The system is solved by least squares through the normal equations and Gauss-Jordan, repeating the
 * correction up to [MAX_LS_ITERATIONS] times.
 */
object SurveyNetworkAdjustment {

    /**
     * The e, n and z values are read only for locked, reference or gauge stations, which seed the
     * propagation; every other station gets its position from shots.
     */
    data class Station(
        val id: String,
        val isReference: Boolean,
        val positionLocked: Boolean,
        val e: Double,
        val n: Double,
        val z: Double,
        val createdAtEpochMillis: Long,
    )

    /**
     * A null toId makes the shot ignored by both propagation and adjustment.
     */
    data class Shot(
        val fromId: String,
        val toId: String?,
        val lengthM: Double,
        val azimuthDeg: Double,
        val clinoDeg: Double,
        val createdAtEpochMillis: Long,
    )

    private const val MAX_LS_ITERATIONS = 8
    private const val LS_EPSILON = 1e-8
    /**
     * An absolute pivot below this makes the system count as singular, and the solver returns
     * null.
     */
    private const val PIVOT_MIN = 1e-12

    /**
     * Returns positions keyed by station id. If a step's system is singular, the result keeps the
     * positions reached so far instead of failing.
     */
    fun reconcile(
        stations: List<Station>,
        shots: List<Shot>,
    ): Map<String, Triple<Double, Double, Double>> {
        val current = propagateApproximate(stations, shots)
        val fixedIds = fixedStationIds(stations)
        // Fixed ids are always in current, so adjustable is exactly the placed stations that may
        // move.
        val adjustable = current.keys.filter { it !in fixedIds }.toSet()
        if (adjustable.isEmpty() || shots.isEmpty()) {
            return current
        }

        val solved = current.toMutableMap()
        // A null delta (no equations or a singular system) ends the loop with the last accepted
        // positions.
        repeat(MAX_LS_ITERATIONS) { iter ->
            val delta = solveLeastSquaresDelta(
                stations = stations,
                shots = shots,
                positions = solved,
                fixed = fixedIds,
                adjustable = adjustable,
            ) ?: return solved
            if (delta.isEmpty()) return solved

            var maxStep = 0.0
            adjustable.forEach { sid ->
                val base = unknownBaseIndex(stations, adjustable, sid) ?: return@forEach
                val pos = solved[sid] ?: return@forEach
                val dE = delta[base]
                val dn = delta[base + 1]
                val da = delta[base + 2]
                maxStep = maxOf(maxStep, abs(dE), abs(dn), abs(da))
                solved[sid] = Triple(pos.first + dE, pos.second + dn, pos.third + da)
            }
            // The convergence test is skipped on the first pass, so at least two solves run unless
            // the solver stops earlier.
            if (maxStep < LS_EPSILON && iter > 0) {
                return solved
            }
        }
        return solved
    }

    /**
     * Gives the locked stations plus all references. If there is no reference, the
     * earliest-created station is added as a gauge instead, and ties go to the first one in the
     * list.
     */
    private fun fixedStationIds(stations: List<Station>): Set<String> {
        val locked = stations.filter { it.positionLocked }.map { it.id }.toSet()
        val references = stations.filter { it.isReference }.sortedBy { it.createdAtEpochMillis }
        val refIds = references.map { it.id }.toSet()
        val gaugeIds = when {
            references.isNotEmpty() -> emptySet()
            else -> {
                val firstById = stations.minByOrNull { it.createdAtEpochMillis }?.id
                setOfNotNull(firstById)
            }
        }
        return locked + refIds + gaugeIds
    }

    /**
     * Fills positions in the same fixed set order as fixedStationIds, so the two agree on which
     * stations start placed.
     */
    private fun propagateApproximate(
        stations: List<Station>,
        shots: List<Shot>,
    ): Map<String, Triple<Double, Double, Double>> {
        val byId = stations.associateBy { it.id }
        val out = linkedMapOf<String, Triple<Double, Double, Double>>()

        stations.forEach { s ->
            if (s.positionLocked) {
                out[s.id] = Triple(s.e, s.n, s.z)
            }
        }
        val refs = stations.filter { it.isReference }.sortedBy { it.createdAtEpochMillis }
        if (refs.isNotEmpty()) {
            refs.forEach { r ->
                if (r.id !in out) {
                    out[r.id] = Triple(r.e, r.n, r.z)
                }
            }
        } else {
            val gauge = stations.minByOrNull { it.createdAtEpochMillis } ?: return out
            if (gauge.id !in out) {
                out[gauge.id] = Triple(gauge.e, gauge.n, gauge.z)
            }
        }

        val ordered = shots.sortedBy { it.createdAtEpochMillis }
        var progressed = true
        // Each sweep either places at least one new station or ends the loop, so there are at most
        // one more sweep than there are stations.
        while (progressed) {
            progressed = false
            for (shot in ordered) {
                val toId = shot.toId ?: continue
                val to = byId[toId] ?: continue
                val from = byId[shot.fromId] ?: continue
                val (dE, dN, dA) = SurveyGeometry.deltaEastingNorthingAltitude(
                    shot.lengthM, shot.azimuthDeg, shot.clinoDeg,
                )
                when {
                    // Places the to station by adding the shot vector. A position that is already
                    // set is never overwritten, so the earliest shot by creation time decides it.
                    out.containsKey(shot.fromId) && !to.positionLocked && !out.containsKey(toId) -> {
                        val fp = out[shot.fromId]!!
                        out[toId] = Triple(fp.first + dE, fp.second + dN, fp.third + dA)
                        progressed = true
                    }
                    // Works backwards from a placed to station by subtracting the shot vector.
                    // This lets shots taken toward a known point locate their start.
                    out.containsKey(toId) && !from.positionLocked && !out.containsKey(shot.fromId) -> {
                        val tp = out[toId]!!
                        out[shot.fromId] = Triple(tp.first - dE, tp.second - dN, tp.third - dA)
                        progressed = true
                    }
                }
            }
        }
        return out
    }

    private fun unknownBaseIndex(
        stations: List<Station>,
        adjustable: Set<String>,
        stationId: String,
    ): Int? {
        if (stationId !in adjustable) return null
        // Same ordering as indexOfUnknown in solveLeastSquaresDelta.
        val ordered = stations.map { it.id }.filter { it in adjustable }
        val k = ordered.indexOf(stationId)
        if (k < 0) return null
        return 3 * k
    }

    private fun solveLeastSquaresDelta(
        stations: List<Station>,
        shots: List<Shot>,
        positions: Map<String, Triple<Double, Double, Double>>,
        fixed: Set<String>,
        adjustable: Set<String>,
    ): DoubleArray? {
        val ordered = stations.map { it.id }.filter { it in adjustable }
        val unknownCount = 3 * ordered.size
        if (unknownCount == 0) return DoubleArray(0)

        val indexOfUnknown = ordered.withIndex().associate { it.value to it.index * 3 }
        val rows = ArrayList<DoubleArray>()
        val rhs = ArrayList<Double>()

        for (shot in shots) {
            val toId = shot.toId ?: continue
            val fromPos = positions[shot.fromId] ?: continue
            val toPos = positions[toId] ?: continue
            // A shot between two fixed stations adds no unknowns, so it cannot change the
            // solution.
            if (shot.fromId in fixed && toId in fixed) continue

            val (dE, dN, dA) = SurveyGeometry.deltaEastingNorthingAltitude(
                shot.lengthM, shot.azimuthDeg, shot.clinoDeg,
            )
            val currentDelta = doubleArrayOf(
                toPos.first - fromPos.first,
                toPos.second - fromPos.second,
                toPos.third - fromPos.third,
            )
            // Example: a shot predicts dE = 10.0 while the current positions differ by 9.5, so the
            // E residual is 0.5.
            val residuals = doubleArrayOf(
                dE - currentDelta[0],
                dN - currentDelta[1],
                dA - currentDelta[2],
            )
            for (axis in 0 until 3) {
                val row = DoubleArray(unknownCount)
                val residual = residuals[axis]
                val fromIx = indexOfUnknown[shot.fromId]
                val toIx = indexOfUnknown[toId]
                // Row sign is +1 for the to station and −1 for the from station, matching to −
                // from. A shot with one fixed end adds only the free station's term.
                when {
                    fromIx != null && toIx != null -> {
                        row[fromIx + axis] = -1.0
                        row[toIx + axis] = 1.0
                    }
                    fromIx == null && toIx != null -> row[toIx + axis] = 1.0
                    fromIx != null && toIx == null -> row[fromIx + axis] = -1.0
                    else -> continue
                }
                rows.add(row)
                rhs.add(residual)
            }
        }

        // No shot touched a free station, so there is nothing to solve.
        if (rows.isEmpty()) return null

        val m = rows.size
        // These two arrays are AᵀA and Aᵀl, built by direct summation over all rows. This costs
        // time proportional to unknownCount² times the row count.
        val ata = Array(unknownCount) { DoubleArray(unknownCount) }
        val atb = DoubleArray(unknownCount)
        for (i in 0 until unknownCount) {
            for (j in 0 until unknownCount) {
                var sum = 0.0
                for (k in 0 until m) {
                    sum += rows[k][i] * rows[k][j]
                }
                ata[i][j] = sum
            }
            var sumB = 0.0
            for (k in 0 until m) {
                sumB += rows[k][i] * rhs[k]
            }
            atb[i] = sumB
        }
        return solveLinearSystemGaussJordan(ata, atb)
    }

    private fun solveLinearSystemGaussJordan(a: Array<DoubleArray>, b: DoubleArray): DoubleArray? {
        val n = b.size
        // Works on a copy, so the caller's arrays are left unchanged.
        val aug = Array(n) { i -> DoubleArray(n + 1) { j -> if (j < n) a[i][j] else b[i] } }
        for (col in 0 until n) {
            var pivotRow = col
            var pivotVal = abs(aug[col][col])
            // Partial pivoting: the row with the largest absolute value in this column becomes the
            // pivot row, which limits rounding growth.
            for (row in col + 1 until n) {
                val v = abs(aug[row][col])
                if (v > pivotVal) {
                    pivotVal = v
                    pivotRow = row
                }
            }
            if (pivotVal < PIVOT_MIN) return null
            if (pivotRow != col) {
                val tmp = aug[col]
                aug[col] = aug[pivotRow]
                aug[pivotRow] = tmp
            }
            val pv = aug[col][col]
            // Scales the pivot row so the pivot becomes 1. Later rows then only need the pivot row
            // subtracted factor times.
            for (j in col..n) aug[col][j] /= pv
            // Clears this column in every other row, above and below, so that after the last
            // column the left block is the identity.
            for (row in 0 until n) {
                if (row == col) continue
                val factor = aug[row][col]
                if (factor == 0.0) continue
                for (j in col..n) {
                    aug[row][j] -= factor * aug[col][j]
                }
            }
        }
        // The last column now holds the solution vector, in unknown-slot order.
        return DoubleArray(n) { aug[it][n] }
    }
}
