package com.example.dalnetec.data

/** Names of the profile sketch polylines. */
object ProfileSketchPolylineNames {
    /**
     * Exact polyline name for the profile wall trace; keep distinct from AREA.
     */
    const val WALL = "Mur profil"

    const val AREA = "Aire profil"
}
