package com.example.dalnetec.navigation

import androidx.navigation.NavController

/**
 * Retour depuis le test des centreurs : si [caller] == [RadialSurveyCaller.TERRAIN], publie la demande
 * de réouverture du terrain dans le [SavedStateHandle] de l’entrée précédente, puis remonte.
 */
object RadialSurveyNavigation {
    const val ARG_CALLER = "caller"
    /**
     * The receiving entry must read these exact keys.
     */
    const val RESULT_REOPEN_TERRAIN = "radial_result_reopen_terrain"
    const val RESULT_TERRAIN_FROM_STATION_ID = "radial_result_terrain_from_station_id"

    fun complete(nav: NavController, caller: String?, stationId: String) {
        // Other callers, or none, only navigate up.
        if (caller == RadialSurveyCaller.TERRAIN) {
            // Written before navigateUp so the previous entry holds them when it resumes. Nothing
            // is written when there is no previous entry.
            nav.previousBackStackEntry?.savedStateHandle?.apply {
                set(RESULT_REOPEN_TERRAIN, true)
                set(RESULT_TERRAIN_FROM_STATION_ID, stationId)
            }
        }
        nav.navigateUp()
    }
}
