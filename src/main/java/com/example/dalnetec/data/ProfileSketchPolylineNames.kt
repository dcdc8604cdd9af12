package com.example.dalnetec.data

/** Noms des polylines du tracé du profil. */
object ProfileSketchPolylineNames {
    /**
     * Exact polyline name for the profile wall trace; keep distinct from AREA.
     */
    const val WALL = "Mur profil"

    const val AREA = "Aire profil"
}
