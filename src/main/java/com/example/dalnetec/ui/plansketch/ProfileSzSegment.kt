/*
 * Holds one straight segment from (s0, z0) to (s1, z1).
 */
package com.example.dalnetec.ui.plansketch

data class ProfileSzSegment(
    val s0: Double,
    val z0: Double,
    val s1: Double,
    val z1: Double,
)
