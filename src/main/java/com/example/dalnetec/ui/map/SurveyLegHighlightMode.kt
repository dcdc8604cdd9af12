package com.example.dalnetec.ui.map

/** How survey legs are highlighted. */
sealed class SurveyLegHighlightMode {
    /**
     * Singleton variants carry no state; only OutgoingBranch holds a station.
     */
    data object None : SurveyLegHighlightMode()
    data object LatestLeg : SurveyLegHighlightMode()

    /** Legs growing out of station [fromStationId]. */
    data class OutgoingBranch(val fromStationId: String) : SurveyLegHighlightMode()
}
