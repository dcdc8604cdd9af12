package com.example.dalnetec.ui.map

/** Poziom akcentowania kresek poligonu. */
sealed class SurveyLegHighlightMode {
    /**
     * Singleton variants carry no state; only OutgoingBranch holds a station.
     */
    data object None : SurveyLegHighlightMode()
    data object LatestLeg : SurveyLegHighlightMode()

    /** Przewodniki wyrastające ze stacji [fromStationId]. */
    data class OutgoingBranch(val fromStationId: String) : SurveyLegHighlightMode()
}
