/*
 * Each route renders one screen and passes nothing but what that screen needs. Most routes take no
 * arguments. The two station routes take the station id twice, as it stands in the route and
 * decoded, and pass only the decoded id on, together with their callbacks.
 */
package com.example.dalnetec.navigation

import androidx.compose.runtime.Composable
import com.example.dalnetec.ui.about.AboutScreen
import com.example.dalnetec.ui.device.DeviceLinkScreen
import com.example.dalnetec.ui.device.DistoCalibrationCheckScreen
import com.example.dalnetec.ui.files.FilesScreen
import com.example.dalnetec.ui.help.HelpScreen
import com.example.dalnetec.ui.home.HomeScreen
import com.example.dalnetec.ui.importexport.ImportExportScreen
import com.example.dalnetec.ui.licenses.LicensesScreen
import com.example.dalnetec.ui.maintenance.MaintenanceScreen
import com.example.dalnetec.ui.map.MapScreen
import com.example.dalnetec.ui.plansketch.PlanSketchScreen
import com.example.dalnetec.ui.points.PointsScreen
import com.example.dalnetec.ui.project.ProjectsScreen
import com.example.dalnetec.ui.settings.SettingsScreen
import com.example.dalnetec.ui.survey.RadialSurveyScreen
import com.example.dalnetec.ui.survey.StationDetailScreen
import com.example.dalnetec.ui.survey.StationsScreen
import com.example.dalnetec.ui.sync.SyncScreen

// Destinations of PocketTopoNavHost: each route shows its screen; the host gives the padding.

@Composable
internal fun HomeRoute() = HomeScreen()

/**
 * No argument is passed here or in the other parameterless routes, so each screen runs with its
 * own parameter defaults.
 */
@Composable
internal fun MapRoute() = MapScreen()

@Composable
internal fun PlanSketchRoute() = PlanSketchScreen()

@Composable
internal fun PointsRoute() = PointsScreen()

@Composable
internal fun StationsRoute() = StationsScreen()

/** [stationIdArg] is the id as it stands in the route; the screen works on the decoded one. */
@Composable
internal fun StationDetailRoute(
    stationIdArg: String,
    decodedStationId: String,
    onBack: () -> Unit,
) = StationDetailScreen(stationId = decodedStationId, onBack = onBack)

/**
 * As in StationDetailRoute, the screen gets the decoded id; onComplete and onBack are handed
 * through unchanged.
 */
@Composable
internal fun RadialSurveyRoute(
    stationIdArg: String,
    decodedStationId: String,
    onComplete: () -> Unit,
    onBack: () -> Unit,
) = RadialSurveyScreen(stationId = decodedStationId, onComplete = onComplete, onBack = onBack)

@Composable
internal fun FilesRoute() = FilesScreen()

@Composable
internal fun ProjectsRoute() = ProjectsScreen()

@Composable
internal fun ImportExportRoute() = ImportExportScreen()

@Composable
internal fun MaintenanceRoute() = MaintenanceScreen()

@Composable
internal fun DeviceLinkRoute() = DeviceLinkScreen()

/**
 * The calibration-check route opens the Disto calibration check screen, whose name differs from
 * the route's.
 */
@Composable
internal fun DeviceCalibCheckRoute() = DistoCalibrationCheckScreen()

@Composable
internal fun SettingsRoute() = SettingsScreen()

@Composable
internal fun HelpRoute() = HelpScreen()

@Composable
internal fun AboutRoute() = AboutScreen()

@Composable
internal fun SyncRoute() = SyncScreen()

@Composable
internal fun LicensesRoute() = LicensesScreen()
