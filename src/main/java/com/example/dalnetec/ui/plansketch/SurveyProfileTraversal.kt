/*
 * Groups the results of walking survey stations for a developed profile: the stations in visiting
 * order, the profile point for each station id, and the parent of each station id, which may be
 * null.
 */
package com.example.dalnetec.ui.plansketch

import com.example.dalnetec.data.SurveyStation

internal data class SurveyProfileTraversal(
    val order: List<SurveyStation>,
    val stationMap: Map<String, ProfilePoint>,
    val parentByStationId: Map<String, String?>,
)
