package com.example.dalnetec.navigation

/** Possible values of the `caller` argument of [PocketTopoRoutes.RADIAL_SURVEY]. */
object RadialSurveyCaller {
    /**
     * These are compared verbatim with the caller argument. Only TERRAIN changes what complete
     * does.
     */
    const val STATION_DETAIL = "station_detail"
    const val TERRAIN = "terrain"
}
