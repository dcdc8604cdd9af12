/*
 * Builds the app's navigation graph on the given controller, starting at the home route and
 * mapping each route constant to its screen. Most destinations take no arguments. The
 * station-detail and radial-survey destinations read a stationId path argument and decode it. Both
 * the raw and the decoded id go to the screen. The radial survey also reads an optional caller and
 * hands completion to RadialSurveyNavigation.complete, which may leave a result for the previous
 * entry before navigating up.
 */
package com.example.dalnetec.navigation

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

@Composable
fun PocketTopoNavHost(
    controller: NavHostController,
    modifier: Modifier = Modifier,
) {
    NavHost(
        navController = controller,
        startDestination = PocketTopoRoutes.HOME,
        modifier = modifier,
    ) { with(NavEntryActions(controller)) {
        composable(PocketTopoRoutes.HOME) { HomeRoute() }
        composable(PocketTopoRoutes.MAP) { MapRoute() }
        composable(PocketTopoRoutes.PLAN_SKETCH) { PlanSketchRoute() }
        composable(PocketTopoRoutes.POINTS) { PointsRoute() }
        composable(PocketTopoRoutes.STATIONS) { StationsRoute() }
        composable(
            route = PocketTopoRoutes.STATION_DETAIL,
            arguments = listOf(navArgument("stationId") { type = NavType.StringType }),
        ) { back ->
            val id = back.arguments?.getString("stationId").orEmpty()
            val decoded = decodeStationIdFromNav(id)
            StationDetailRoute(
                stationIdArg = id,
                decodedStationId = decoded,
                onBack = { back.safePopBackStack() },
            )
        }
        composable(
            route = PocketTopoRoutes.RADIAL_SURVEY,
            arguments = listOf(
                navArgument("stationId") { type = NavType.StringType },
                navArgument(RadialSurveyNavigation.ARG_CALLER) {
                    type = NavType.StringType
                    nullable = true
                    // A nullable argument with a null default lets the route match when
                    // radialSurveyRoute was called without a caller and so built no caller query.
                    defaultValue = null
                },
            ),
        ) { back ->
            val id = back.arguments?.getString("stationId").orEmpty()
            val decoded = decodeStationIdFromNav(id)
            val callerRaw = back.arguments?.getString(RadialSurveyNavigation.ARG_CALLER)
            // A blank value such as from "caller=" becomes null, so complete writes no terrain
            // result and only navigates up.
            val caller = callerRaw?.takeIf { it.isNotBlank() }
            // If resumedControllerOrNull is null, onComplete returns early: no result is written and
            // nothing is popped.
            RadialSurveyRoute(
                stationIdArg = id,
                decodedStationId = decoded,
                onComplete = {
                    RadialSurveyNavigation.complete(
                        nav = back.resumedControllerOrNull ?: return@RadialSurveyRoute,
                        caller = caller,
                        stationId = decoded,
                    )
                },
                onBack = { back.safePopBackStack() },
            )
        }
        composable(PocketTopoRoutes.FILES) { FilesRoute() }
        composable(PocketTopoRoutes.PROJECTS) { ProjectsRoute() }
        composable(PocketTopoRoutes.IMPORT_EXPORT) { ImportExportRoute() }
        composable(PocketTopoRoutes.MAINTENANCE) { MaintenanceRoute() }
        composable(PocketTopoRoutes.DEVICE_LINK) { DeviceLinkRoute() }
        composable(PocketTopoRoutes.DEVICE_CALIB_CHECK) { DeviceCalibCheckRoute() }
        composable(PocketTopoRoutes.SETTINGS) { SettingsRoute() }
        composable(PocketTopoRoutes.HELP) { HelpRoute() }
        composable(PocketTopoRoutes.ABOUT) { AboutRoute() }
        composable(PocketTopoRoutes.SYNC) { SyncRoute() }
        composable(PocketTopoRoutes.LICENSES) { LicensesRoute() }
    } }
}
