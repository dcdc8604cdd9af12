package com.example.dalnetec.navigation

/** Navigation Compose routes, outside nested graphs. */
object PocketTopoRoutes {
    const val HOME = "home"
    const val MAP = "map"
    const val PLAN_SKETCH = "plan_sketch"
    const val POINTS = "points"
    const val STATIONS = "stations"
    const val FILES = "files"

    private const val STATION_DETAIL_BASE = "station_detail"
    /**
     * The placeholder name must match the "stationId" navArgument declared in PocketTopoNavHost.
     */
    const val STATION_DETAIL = "$STATION_DETAIL_BASE/{stationId}"
    private const val RADIAL_SURVEY_BASE = "radial_survey"
    /**
     * The placeholder must match ARG_CALLER. For example, radialSurveyRoute("A1", "terrain") gives
     * "radial_survey/A1?caller=terrain".
     */
    const val RADIAL_SURVEY = "$RADIAL_SURVEY_BASE/{stationId}?caller={caller}"

    const val PROJECTS = "projects"
    const val IMPORT_EXPORT = "import_export"
    const val MAINTENANCE = "maintenance"
    const val DEVICE_LINK = "device_link"
    const val DEVICE_CALIB_CHECK = "device_calib_check"
    const val SETTINGS = "settings"
    const val HELP = "help"
    const val ABOUT = "about"
    const val SYNC = "sync"
    const val LICENSES = "licenses"

    /**
     * The id is inserted as given. For example, "A1" gives "station_detail/A1".
     */
    fun stationDetailRoute(stationId: String): String = "$STATION_DETAIL_BASE/$stationId"

    /**
     * Radial survey (centring test): [caller] is optional, `station_detail` or `terrain` (key `caller`).
     */
    fun radialSurveyRoute(stationId: String, caller: String? = null): String =
        if (caller != null) {
            "$RADIAL_SURVEY_BASE/$stationId?caller=$caller"
        } else {
            "$RADIAL_SURVEY_BASE/$stationId"
        }

    /**
     * The trailing slash in the prefix matches both concrete ids and the "{stationId}" template.
     */
    fun isStationDetailRoute(route: String?): Boolean =
        route != null && route.startsWith("$STATION_DETAIL_BASE/")

    /** Route of the radial survey (from station detail or terrain), query left out. */
    fun isRadialSurveyRoute(route: String?): Boolean =
        route != null && route.startsWith(RADIAL_SURVEY_BASE)
}

/** Routes of the main shell. */
val primaryShellRoutes = setOf(
    PocketTopoRoutes.HOME,
    PocketTopoRoutes.MAP,
    PocketTopoRoutes.PLAN_SKETCH,
    PocketTopoRoutes.POINTS,
    PocketTopoRoutes.STATIONS,
    PocketTopoRoutes.FILES,
)
