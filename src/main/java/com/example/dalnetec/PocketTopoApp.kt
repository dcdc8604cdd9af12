/*
 * Builds the app's outer shell: a navigation drawer, a top bar and the navigation host, all driven
 * by the current back stack entry. The route of that entry picks the drawer item to highlight,
 * whether the top bar shows a back arrow or a drawer button, whether the overflow menu appears,
 * and which title to show. The subtitle comes from the project repository that AppContainer holds,
 * and it is fetched again each time AppContainer.rebinds emits. It then combines the project list
 * with the current project id to find the active project's name. The nav controller is also
 * provided through LocalNavController, so nested screens can navigate without having it passed
 * down.
 */
package com.example.dalnetec

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.data.Project
import com.example.dalnetec.navigation.LocalNavController
import com.example.dalnetec.navigation.PocketTopoNavHost
import com.example.dalnetec.navigation.PocketTopoRoutes
import com.example.dalnetec.navigation.primaryShellRoutes
import com.example.dalnetec.navigation.RadialSurveyNavigation
import com.example.dalnetec.theme.PocketTopoMenuColors
import com.example.dalnetec.ui.menu.PocketTopoOverflowMenu
import com.example.dalnetec.util.DebugLogShare
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PocketTopoApp() {
    // Remembered so the same controller, and with it the back stack, survives recomposition; the
    // drawer, the top bar and the nav host all share this one instance.
    val navController = rememberNavController()
    // Observed as state, so every change of destination recomposes the shell and refreshes the
    // title, the icons and the drawer selection.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // Null until the nav graph has a current entry; for destinations with arguments this is the
    // route pattern, which is why the helper checks on PocketTopoRoutes are used for those instead
    // of plain string equality.
    val currentRoute = navBackStackEntry?.destination?.route

    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Built once and kept across recompositions; each entry pairs a route with the label resource
    // and icon shown for it in the drawer.
    val drawerSections = remember {
        listOf(
            FieldDrawerItem("home", R.string.drawer_home, Icons.Filled.Home),
            FieldDrawerItem("map", R.string.drawer_map, Icons.Filled.Map),
            FieldDrawerItem("plan_sketch", R.string.drawer_plan_sketch, Icons.Filled.Edit),
            FieldDrawerItem("points", R.string.drawer_points, Icons.Filled.Place),
            FieldDrawerItem("stations", R.string.drawer_stations, Icons.Filled.Navigation),
            FieldDrawerItem("files", R.string.drawer_files, Icons.AutoMirrored.Filled.InsertDriveFile)
        )
    }

    // The main overflow menu is visible only on primary shell routes
    val showMainMenu = currentRoute in primaryShellRoutes
    // Exactly one of the back arrow and the drawer button is shown; when the route is null,
    // neither the main menu nor the back arrow applies, so the drawer button is shown.
    val showBack = currentRoute != null && !showMainMenu
    // Expanded flag of the overflow menu: the more button sets it and the menu's dismiss request
    // clears it.
    var showMainOverflowMenu by remember { mutableStateOf(false) }

    // Read again after each rebind (an import), so the subtitle follows the new repository.
    val rebind by AppContainer.rebinds.collectAsStateWithLifecycle()
    // Keyed on the rebind value, so a new emission fetches AppContainer.projectRepository again
    // and the flows below collect from that repository instead of the old one.
    val projectRepository = remember(rebind) { AppContainer.projectRepository }
    val projects by projectRepository.projects.collectAsStateWithLifecycle()
    val currentProjectId by projectRepository.currentProjectId.collectAsStateWithLifecycle()
    // Example: with current id "p2" and projects p1 and p2, this yields p2's name; a null id or an
    // id missing from the list yields null, and the subtitle then shows the no-project text.
    val activeProjectName = remember(projects, currentProjectId) {
        currentProjectId?.let { id -> projects.find { p: Project -> p.id == id }?.name }
    }

    // Read once here and passed to the drawer, the title and the icons, so they all share one
    // color.
    val topBarTitleColor = PocketTopoMenuColors.title()
    // Captured during composition because the debug-log click handler runs outside composition and
    // needs a Context.
    val context = LocalContext.current

    // Makes navController available to every composable below, including the screens inside
    // PocketTopoNavHost.
    CompositionLocalProvider(LocalNavController provides navController) {
        // With gestures disabled, swiping neither opens nor closes the drawer; the top-bar menu
        // button opens it and picking an item closes it.
        ModalNavigationDrawer(
            drawerState = drawerState,
            gesturesEnabled = false,
            drawerContent = {
                ModalDrawerSheet {
                    Column(modifier = Modifier.padding(horizontal = 28.dp, vertical = 24.dp)) {
                        Text(
                            stringResource(R.string.app_name),
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold,
                            color = topBarTitleColor
                        )
                        Text(
                            stringResource(R.string.app_tagline),
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(top = 6.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
                    Text(
                        stringResource(R.string.drawer_section_field),
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                        color = topBarTitleColor,
                        modifier = Modifier.padding(horizontal = 28.dp, vertical = 12.dp)
                    )
                    // Each item is highlighted only when the current route equals its route
                    // exactly.
                    drawerSections.forEach { item ->
                        NavigationDrawerItem(
                            label = {
                                Text(
                                    stringResource(item.labelRes),
                                    color = topBarTitleColor
                                )
                            },
                            selected = currentRoute == item.route,
                            onClick = {
                                scope.launch { drawerState.close() }; navController.navigate(
                                item.route
                            ) {
                                // Pops back to the graph's start destination and saves the state
                                // of the screens it pops, so switching between sections keeps one
                                // short stack instead of piling screens up.
                                popUpTo(navController.graph.findStartDestination().id) {
                                    saveState = true
                                }
                                // Selecting the section that is already on top does not push a
                                // second copy of it.
                                launchSingleTop = true
                                // Brings back the state saved earlier for the target section, so
                                // returning to it restores where the user left off.
                                restoreState = true
                            }
                            },
                            icon = {
                                Icon(
                                    item.icon,
                                    contentDescription = null,
                                    tint = topBarTitleColor
                                )
                            },
                            modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
                            colors = NavigationDrawerItemDefaults.colors(
                                selectedContainerColor = MaterialTheme.colorScheme.primaryContainer
                            )
                        )
                    }
                    Text(
                        stringResource(R.string.drawer_overflow_pointer),
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(horizontal = 28.dp, vertical = 16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        ) {
            // The Scaffold supplies the top bar, and its inner padding is applied to the nav host
            // so screen content starts below the bar.
            Scaffold(
                modifier = Modifier.fillMaxSize(),
                topBar = {
                    TopAppBar(
                        title = {
                            TopAppBarTitle(currentRoute, activeProjectName, topBarTitleColor)
                        },
                        navigationIcon = {
                            if (showBack) {
                                // On radial survey routes, back is handed to
                                // RadialSurveyNavigation together with the entry's "caller"
                                // argument, which may be null, and its "stationId" argument, which
                                // becomes an empty string when absent; other routes simply
                                // navigate up.
                                IconButton(onClick = {
                                    if (PocketTopoRoutes.isRadialSurveyRoute(currentRoute)) {
                                        val entry = navController.currentBackStackEntry
                                        val caller = entry
                                            ?.arguments
                                            ?.getString("caller")
                                        val stationId = entry
                                            ?.arguments
                                            ?.getString("stationId")
                                            .orEmpty()
                                        RadialSurveyNavigation.complete(navController, caller, stationId)
                                    } else {
                                        // Pops to the previous destination on the back stack.
                                        navController.navigateUp()
                                    }
                                }) {
                                    backIcon()
                                }
                            } else {
                                // Opening the drawer is a suspending animation, so it is launched
                                // in the composition's coroutine scope rather than called
                                // directly.
                                IconButton(onClick = { scope.launch { drawerState.open() } }) {
                                    menuIcon()
                                }
                            }
                        },
                        actions = {
                            if (showMainMenu) {
                                // Wraps the more button and the menu in one parent, so the menu is
                                // positioned relative to the button.
                                Box {
                                    IconButton(onClick = { showMainOverflowMenu = true }) {
                                        moreIcon()
                                    }
                                    // Overflow destinations are pushed on top of the current
                                    // screen with only launchSingleTop, so tapping an entry that
                                    // is already on top does not stack a duplicate. Detaching
                                    // calls clearCurrentProject on AppContainer's repository as it
                                    // stands at click time.
                                    PocketTopoOverflowMenu(
                                        expanded = showMainOverflowMenu,
                                        onDismissRequest = { showMainOverflowMenu = false },
                                        onNavigate = { route ->
                                            navController.navigate(route) {
                                                launchSingleTop = true
                                            }
                                        },
                                        hasActiveProject = currentProjectId != null,
                                        onDetachActiveProject = {
                                            AppContainer.projectRepository.clearCurrentProject()
                                        },
                                        onSendDebugLogs = { DebugLogShare.sendLogsByEmail(context) }
                                    )
                                }
                            }
                        },
                        colors = TopAppBarDefaults.topAppBarColors(
                            titleContentColor = topBarTitleColor
                        )
                    )
                }
            ) { innerPadding ->
                PocketTopoNavHost(
                    controller = navController,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding)
                )
            }
        }
    }
}

/**
 * Back arrow icon with a localized content description; it mirrors automatically in right-to-left
 * layouts.
 */
@Composable
private fun backIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.cd_back))
}

/**
 * Menu icon with a localized content description, shown while the drawer button is active.
 */
@Composable
private fun menuIcon() {
    Icon(Icons.Filled.Menu, contentDescription = stringResource(R.string.cd_open_drawer))
}

/**
 * Vertical "more" icon that opens the overflow menu, labeled with the overflow-menu string.
 */
@Composable
private fun moreIcon() {
    Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.menu_overflow))
}

/**
 * Two single-line rows, each cut off with an ellipsis: the screen title for the route, and under
 * it the active project's name or the no-project text.
 */
@Composable
private fun TopAppBarTitle(route: String?, activeProjectName: String?, titleColor: Color) {
    Column {
        Text(
            text = titleForRoute(route),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
            color = titleColor
        )
        Text(
            text = activeProjectName
                ?: stringResource(R.string.topbar_subtitle_no_project),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Turns a route into its title string: fixed routes must match exactly, while station detail and
 * radial survey routes are recognized through PocketTopoRoutes helpers because they carry
 * arguments. Cases are checked in the order written, and a null or unknown route falls back to the
 * app name; for example, "settings" gives the settings title and null gives app_name.
 */
@Composable
private fun titleForRoute(route: String?): String {
    return stringResource(
        when {
            route == "home" -> R.string.screen_home_title
            route == "map" -> R.string.screen_map_title
            route == "plan_sketch" -> R.string.screen_plan_sketch_title
            route == "points" -> R.string.screen_points_title
            route == "stations" -> R.string.screen_stations_title
            PocketTopoRoutes.isStationDetailRoute(route) -> R.string.screen_station_detail_title
            PocketTopoRoutes.isRadialSurveyRoute(route) -> R.string.screen_radial_survey_title
            route == "files" -> R.string.screen_files_title
            route == "projects" -> R.string.screen_projects_title
            route == "import_export" -> R.string.screen_import_export_title
            route == "maintenance" -> R.string.screen_maintenance_title
            route == "device_link" -> R.string.screen_device_link_title
            route == "device_calib_check" -> R.string.screen_calib_check_title
            route == "settings" -> R.string.screen_settings_title
            route == "help" -> R.string.screen_help_title
            route == "about" -> R.string.screen_about_title
            route == "sync" -> R.string.screen_sync_title
            route == "licenses" -> R.string.screen_licenses_title
            else -> R.string.app_name
        }
    )
}

/**
 * Preview entry that the IDE tooling renders on a background.
 */
@Preview(showBackground = true)
@Composable
fun PocketTopoAppPreview() {
    App()
}
