package com.example.dalnetec.navigation

import android.net.Uri
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination

/**
 * Same options as a drawer tap: one saved back stack per primary section, no duplicate on top.
 */
fun NavController.navigatePrimaryRoute(route: String) {
    navigate(route) {
        popUpTo(graph.findStartDestination().id) {
            saveState = true
        }
        launchSingleTop = true
        restoreState = true
    }
}

/** Station id as it was before being placed in a route ("A%2F1" gives "A/1"). */
fun decodeStationIdFromNav(id: String): String = Uri.decode(id)

/**
 * Back-stack actions of a destination, tied to the host's controller. They act only while the
 * entry is the resumed one, so a second tap during the exit animation pops nothing more.
 */
class NavEntryActions(private val controller: NavController) {

    /** The controller while this entry is resumed, else null. */
    val NavBackStackEntry.resumedControllerOrNull: NavController?
        get() = controller.takeIf { lifecycle.currentState == Lifecycle.State.RESUMED }

    fun NavBackStackEntry.safePopBackStack() {
        resumedControllerOrNull?.popBackStack()
    }
}
