/*
 * Holds replaceable tap and long-press handlers that take two doubles.
 */
package com.example.dalnetec.ui.map

class OsmTapCallbacks(
    var onLongPress: (Double, Double) -> Unit = { _, _ -> },
    var onSingleTap: (Double, Double) -> Unit = { _, _ -> },
)
