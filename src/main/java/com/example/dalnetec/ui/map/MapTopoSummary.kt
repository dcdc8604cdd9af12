/*
 * Builds a multi-line, locale-formatted text summary of a survey, with one entry per line in a
 * fixed order. It starts with a title, then the entrance reference point's latitude, longitude and
 * UTM position when that point is found and plausible. Next comes an altitude taken from that
 * point or from the stations, followed by cave statistics computed from stations and shots. Each
 * step adds resource strings to a single list, which is joined with newlines at the end.
 */
package com.example.dalnetec.ui.map

import android.content.res.Resources
import com.example.dalnetec.R
import com.example.dalnetec.data.SurveyShot
import com.example.dalnetec.data.SurveyStation
import com.example.dalnetec.data.TopoPoint
import com.example.dalnetec.data.survey.SurveyCaveStatistics
import com.example.dalnetec.data.survey.computeSurveyCaveStatistics
import com.example.dalnetec.data.survey.isPlausibleWgs84
import com.example.dalnetec.data.survey.latLonToUtm
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

fun buildMapTopoSummaryText(
    resources: Resources,
    stations: List<SurveyStation>,
    shots: List<SurveyShot>,
    topoPoints: List<TopoPoint>,
    entranceReferencePointId: String?
): String {
    // The first configured locale sets the decimal separator for every number, so 12.5 prints as
    // "12,50" under a locale that uses commas.
    val loc = resources.configuration.locales[0]
    val lines = mutableListOf<String>()
    lines.add(resources.getString(R.string.map_summary_title))

    // A null id, or an id with no matching topo point, leaves ref null and sends the output down
    // the missing-coordinates branch.
    val ref = entranceReferencePointId?.let { id -> topoPoints.firstOrNull { it.id == id } }

    // Coordinates that fail the plausibility check are handled like a missing point, so only
    // plausible values are printed.
    if (ref != null && isPlausibleWgs84(ref.latitude, ref.longitude)) {
        val lat = ref.latitude
        val lon = ref.longitude
        // The hemisphere letter carries the sign, so only the magnitude is printed: latitude -45.5
        // becomes "45.500000" with "S". Zero counts as N or E.
        val ns = if (lat >= 0) "N" else "S"
        val ew = if (lon >= 0) "E" else "W"
        lines.add(
            resources.getString(
                R.string.map_summary_lat,
                formatDec(abs(lat), loc, 6),
                ns
            )
        )
        lines.add(
            resources.getString(
                R.string.map_summary_lon,
                formatDec(abs(lon), loc, 6),
                ew
            )
        )
        // The UTM line is added only when the conversion returns a result; otherwise the summary
        // keeps just the decimal degrees.
        val utm = latLonToUtm(lat, lon)
        if (utm != null) {
            lines.add(
                resources.getString(
                    R.string.map_summary_utm,
                    utm.zone.toString(),
                    if (utm.hemisphereNorth) "N" else "S",
                    utm.eastingM.roundToInt(),
                    utm.northingM.roundToInt()
                )
            )
        }
    } else {
        lines.add(resources.getString(R.string.map_summary_lat_missing))
        lines.add(resources.getString(R.string.map_summary_lon_missing))
    }

    // Without a reference-point altitude, use the earliest reference station, else the earliest station.
    val altM = ref?.altitudeMeters
        ?: (stations.filter { it.isReference }.minByOrNull { it.createdAtEpochMillis }
            ?: stations.minByOrNull { it.createdAtEpochMillis })?.altitudeM

    // When there is no reference altitude and no stations, this adds the missing-altitude text
    // instead of a number.
    lines.add(
        if (altM != null) {
            resources.getString(R.string.map_summary_altitude, formatDec(altM, loc))
        } else {
            resources.getString(R.string.map_summary_altitude_missing)
        }
    )

    appendCaveStatistics(
        lines,
        resources,
        loc,
        computeSurveyCaveStatistics(stations, shots)
    )

    return lines.joinToString("\n")
}

private fun appendCaveStatistics(
    lines: MutableList<String>,
    resources: Resources,
    loc: Locale,
    stats: SurveyCaveStatistics?
) {
    // When no statistics are computed, all five statistic lines are left out, with no placeholder
    // text.
    if (stats == null) return
    lines.add(
        resources.getString(
            R.string.map_summary_development,
            formatDec(stats.developpementM, loc)
        )
    )
    lines.add(
        resources.getString(
            R.string.map_summary_projected_distance,
            formatDec(stats.distanceProjeteeM, loc)
        )
    )
    lines.add(
        resources.getString(
            R.string.map_summary_depth,
            formatDec(stats.profondeurM, loc)
        )
    )
    lines.add(
        resources.getString(
            R.string.map_summary_ascent,
            formatDec(stats.remonteeM, loc)
        )
    )
    lines.add(
        resources.getString(
            R.string.map_summary_orientation,
            formatDec(stats.orientationGeneraleDeg, loc)
        )
    )
}

/**
 * The pattern is built at call time: the default gives "%.2f", so 3.14159 prints "3.14", while
 * coordinates pass 6 digits.
 */
private fun formatDec(value: Double, loc: Locale, fractionDigits: Int = 2): String =
    String.format(loc, "%." + fractionDigits + "f", value)
