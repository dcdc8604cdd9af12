package com.example.dalnetec.navigation

import androidx.navigation.NavController

/**
 * Return from the radial survey: if [caller] == [RadialSurveyCaller.TERRAIN], posts the request to
 * reopen the terrain form in the previous entry's [SavedStateHandle], then navigates up.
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
