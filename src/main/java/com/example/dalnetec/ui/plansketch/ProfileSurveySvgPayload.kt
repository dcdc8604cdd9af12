/*
 * Bundles wall polylines and layers into one value with data class equality.
 */
package com.example.dalnetec.ui.plansketch

import com.example.dalnetec.data.TopoLayer
import com.example.dalnetec.data.TopoPolyline

data class ProfileSurveySvgPayload(
    val walls: List<TopoPolyline>,
    val layers: List<TopoLayer>,
)
