/*
 * Reads and writes Visual Topo survey text. parse scans the text line by line, pulls quoted
 * attributes out by plain substring search, and returns the recognised legs together with French
 * error messages. buildVisualTopoDocument sorts shots by creation time and numbers stations
 * through buildStationRefMap. It then writes the XML header, one entrance, a zero-length reference
 * visée and one visée per shot. Both the builder and buildStationRefMap pick the reference station
 * the same way (the flagged one, else the earliest created), so its Ref number stays 1.
 */
package com.example.dalnetec.data.survey

import com.example.dalnetec.data.SurveyShot
import com.example.dalnetec.data.SurveyStation

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Minimal Visual Topo compatible import and export ([Mesures] sections, [Param] sub-element).
 */
object TroxSurveyDocument {

    /** Visual Topo version written in the document header. */
    private const val VISUAL_TOPO_VERSION = "5.23"

    /**
     * Formats the current date as day/month/year for the Param Date attribute.
     */
    private val paramDateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE)

    /**
     * Returns the text between the first key=" and the next double quote, or null if the key is
     * absent or its value is empty; for example, Long="3,5" gives "3,5". Entities are not
     * unescaped.
     */
    private fun attr(line: String, key: String): String? {
        val needle = "$key=\""
        val i = line.indexOf(needle)
        if (i < 0) return null
        val start = i + needle.length
        val end = line.indexOf('\"', start)
        if (end <= start) return null
        return line.substring(start, end)
    }

    /**
     * Looks up [key="…"]; handles the French decimal separator and "*" (no value).
     */
    private fun attrDouble(line: String, key: String): Double? {
        val raw = attr(line, key)?.trim() ?: return null
        val cleaned = raw.replace(',', '.')
        // The comma is replaced before this check, so "3,5" becomes 3.5, while "*" and blank
        // values count as absent.
        if (cleaned.isEmpty() || cleaned == "*") return null
        return cleaned.toDoubleOrNull()
    }

    fun parse(text: String): TroxParseResult {
        val errors = mutableListOf<String>()
        val legs = mutableListOf<TroxParsedLeg>()
        text.lineSequence().forEachIndexed { idx, raw ->
            val line = raw.trim()
            // Only lines carrying a Dep attribute are visées; every other line is skipped without
            // an error.
            if (!line.contains("Dep=\"")) return@forEachIndexed
            val from = attr(line, "Dep")?.trim()
            if (from.isNullOrEmpty()) {
                errors += "Ligne ${idx + 1} : Dep manquant ou vide."
                return@forEachIndexed
            }
            // The arrival is optional: a missing, empty or "*" Arr yields a leg with a null
            // destination.
            val to = attr(line, "Arr")?.trim()?.takeIf { it.isNotEmpty() && it != "*" }
            val long = attrDouble(line, "Long")
            val az = attrDouble(line, "Az")
            val pte = attrDouble(line, "Pte")
            // A leg missing any of the three measures is dropped, and the error gives its 1-based
            // line number.
            if (long == null || az == null || pte == null) {
                errors += "Ligne ${idx + 1} : Long., Az. ou Pte. manquant ou invalide."
                return@forEachIndexed
            }
            // An all-zero leg is dropped without an error, so the reference visée written by
            // appendReferenceVisee does not come back as a leg on re-import.
            if (long == 0.0 && az == 0.0 && pte == 0.0) return@forEachIndexed
            legs += TroxParsedLeg(
                from,
                to,
                long,
                az,
                pte,
                parseDim(line, "G"),
                parseDim(line, "D"),
                parseDim(line, "H"),
                parseDim(line, "B"),
                line,
            )
        }
        // This hint is added only when nothing was recognised and no line produced its own error.
        if (legs.isEmpty() && errors.isEmpty()) {
            errors += "Aucune visée reconnue : cherchez des balises Dep=\"…\" Long=\"…\" Az=\"…\" Pte=\"…\"."
        }
        return TroxParseResult(legs, errors)
    }

    private fun parseDim(line: String, key: String): Double? {
        val v = attrDouble(line, key) ?: return null
        // Negative widths and heights are treated as absent rather than rejected.
        return if (v < 0.0) null else v
    }


    /**
     * Complete **Visual Topo** document (`<VisualTopo>` root).
     */
    fun buildVisualTopoDocument(
        projectName: String,
        stations: List<SurveyStation>,
        shots: List<SurveyShot>,
        entrance: TroxEntranceInfo?,
    ): String = buildString {
        val stationMap = stations.associateBy { it.id }

        // Ref numbers for every station
        val stationRefMap = buildStationRefMap(stations, shots)

        // Creation order sets both the order of the visées in the output and the first arrival
        // used for Suiv.
        val sortedShots = shots.sortedBy { it.createdAtEpochMillis }
        val refStation = stations.find { it.isReference }
            ?: stations.minByOrNull { it.createdAtEpochMillis }
        val refStationId = refStation?.id
        // If there is no station at all, the code of the entrance is used, and "0" if there is
        // none either.
        val refCode = refStation?.code ?: entrance?.stationCode ?: "0"
        // Ref number of the reference station (1 by default)
        val refNum = refStationId?.let { stationRefMap[it] } ?: 1
        // Suiv of the reference visée: the arrival of the first visée that has one
        val firstSuiv = sortedShots.firstOrNull { it.toStationId != null }?.toStationId?.let { stationRefMap[it] }
        // One line per shot plus the reference visée.
        val lgNum = (sortedShots.size + 1).toString()

        appendLine("""<?xml version="1.0" encoding="UTF-8" standalone="no"?>""")
        appendLine("<VisualTopo>")
        appendLine("\t<Version>$VISUAL_TOPO_VERSION</Version>")
        appendLine("\t<Verification>1</Verification>")
        appendLine("\t<Lignes>${lgNum}</Lignes>")
        appendLine("\t<Cavite>")
        appendLine("\t\t<Nom>${xmlEscape(projectName)}</Nom>")
        appendEntrees(entrance, refCode)
        appendLine("\t\t<Toporobot>0</Toporobot>")
        appendLine("\t\t<Couleur>0,0,0</Couleur>")
        appendLine("\t</Cavite>")
        appendLine("\t<Mesures>")
        // Units, direction senses and a zero declination are fixed; only the date varies.
        appendLine(
            "\t\t<Param InstrDist=\"Deca\" UnitDir=\"Degd\" InstrPte=\"Clino\" UnitPte=\"Degd\" Declin=\"0.0000\" SensDir=\"Dir\" SensPte=\"Dir\" SensLar=\"Dir\" DimPt=\"Arr\" Coul=\"Std\" Date=\"${paramDateFormat.format(Date())}\" DeclinAuto=\"A\">",
        )
        appendReferenceVisee(refCode, refNum, firstSuiv)

        sortedShots.forEach { shot ->
            val fromC = stationMap[shot.fromStationId]?.code ?: return@forEach
            val toC = shot.toStationId?.let { stationMap[it]?.code }
            // The reference number is used if the departure has no entry in the map.
            val depRef = stationRefMap[shot.fromStationId] ?: refNum
            val suivRef = shot.toStationId?.let { stationRefMap[it] }
            append("\t\t\t")
            appendLine(viseeLine(fromC, toC, shot, depRef, suivRef))
        }

        appendLine("\t\t</Param>")
        appendLine("\t</Mesures>")
        appendLine(TROX_CONFIGURATION_BLOCK)
        appendLine("</VisualTopo>")
    }

    /**
     * Visual Topo document without entrance information.
     */
    fun buildDocument(projectName: String, stations: List<SurveyStation>, shots: List<SurveyShot>): String {
        return buildVisualTopoDocument(projectName, stations, shots, null)
    }

    /**
     * Build a map from station id to Ref number.
     * These numbers are used in the "Ref" and "Suiv" attributes.
     * The starting station gets Ref=1, then following stations get 2, 3, etc.
     */
    internal fun buildStationRefMap(stations: List<SurveyStation>, shots: List<SurveyShot>): Map<String, Int> {
        // Example: reference R, shots A→B then B→C, and an unused station E. R=1, then A=2, B=3,
        // C=4, and E=5 from the final pass.
        val result = mutableMapOf<String, Int>()
        var nextRef = 1

        // First, assign Ref=1 to the reference station
        val refStation = stations.find { it.isReference }
            ?: stations.minByOrNull { it.createdAtEpochMillis }
        if (refStation != null) {
            result[refStation.id] = 1
            nextRef = 2
        }

        // Then assign Ref numbers to all stations involved in shots with an arrival (in chronological order)
        val validShots = shots.filter { it.toStationId != null }.sortedBy { it.createdAtEpochMillis }
        for (shot in validShots) {
            // From station
            if (!result.containsKey(shot.fromStationId)) {
                result[shot.fromStationId] = nextRef
                nextRef++
            }
            // To station
            val toId = shot.toStationId ?: continue
            if (!result.containsKey(toId)) {
                result[toId] = nextRef
                nextRef++
            }
        }

        // Also handle any remaining stations not involved in shots
        val sortedStations = stations.sortedBy { it.createdAtEpochMillis }
        for (station in sortedStations) {
            if (!result.containsKey(station.id)) {
                result[station.id] = nextRef
                nextRef++
            }
        }

        return result
    }

    /**
     * With entrance info, its UTM position and station code are written with six decimals;
     * otherwise zero coordinates and refCode are written. Ref is always 1.
     */
    private fun StringBuilder.appendEntrees(t: TroxEntranceInfo?, refCode: String) {
        appendLine("\t\t<Entrees>")
        if (t != null) {
            appendLine(
                "\t\t\t<Entree X=\"${fmtUtm(t.utmEastingM)}\" Y=\"${fmtUtm(t.utmNorthingM)}\" " +
                    "Z=\"${fmtUtm(t.altitudeM)}\" Station=\"${xmlEscape(t.stationCode)}\" Ref=\"1\" Ligne=\"0\"/>",
            )
        } else {
            appendLine(
                "\t\t\t<Entree X=\"0.000000\" Y=\"0.000000\" Z=\"0.000000\" " +
                    "Station=\"${xmlEscape(refCode)}\" Ref=\"1\" Ligne=\"0\"/>",
            )
        }
        appendLine("\t\t</Entrees>")
    }

    /**
     * Writes a zero-length visée from refCode to itself with unit widths, carrying Ref and, if any
     * shot has an arrival, the Suiv of the first one.
     */
    private fun StringBuilder.appendReferenceVisee(refCode: String, refNum: Int, firstLegSuiv: Int?) {
        append("\t\t\t<Visee ")
        append("Dep=\"${xmlEscape(refCode)}\"")
        append(" Arr=\"${xmlEscape(refCode)}\"")
        append(" Long=\"0.00\"")
        append(" Az=\"0.00\"")
        append(" Pte=\"0.00\"")
        append(" G=\"1.00\"")
        append(" D=\"1.00\"")
        append(" H=\"1.00\"")
        append(" B=\"1.00\"")
        append(" Ref=\"$refNum\"")
        if (firstLegSuiv != null) append(" Suiv=\"$firstLegSuiv\"")
        appendLine(" />")
    }

    /**
     * Missing widths default to 1.00, and without an arrival code both Arr and Suiv are left out,
     * even if a Suiv number exists.
     */
    private fun viseeLine(
        depCode: String,
        arrivalCode: String?,
        sh: SurveyShot,
        depRef: Int,
        suiv: Int?,
    ): String = buildString {
        append("<Visee ")
        append("Dep=\"${xmlEscape(depCode)}\"")
        if (!arrivalCode.isNullOrEmpty()) append(" Arr=\"${xmlEscape(arrivalCode)}\"")
        append(" Long=\"${fmtMeas(sh.lengthM)}\"")
        append(" Az=\"${fmtMeas(sh.azimuthDeg)}\"")
        append(" Pte=\"${fmtMeas(sh.clinoDeg)}\"")
        append(" G=\"${fmtMeas(sh.lgM ?: 1.0)}\"")
        append(" D=\"${fmtMeas(sh.ldM ?: 1.0)}\"")
        append(" H=\"${fmtMeas(sh.htM ?: 1.0)}\"")
        append(" B=\"${fmtMeas(sh.bsM ?: 1.0)}\"")
        append(" Ref=\"$depRef\"")
        if (suiv != null && !arrivalCode.isNullOrEmpty()) append(" Suiv=\"$suiv\"")
        append(" />")
    }

    /** Measurement format: two decimals, decimal point. */
    private fun fmtMeas(v: Double): String = String.format(Locale.US, "%.2f", v)

    /** UTM coordinates and altitude: six decimals, decimal point. */
    private fun fmtUtm(v: Double): String = String.format(Locale.US, "%.6f", v)

    /**
     * The ampersand is replaced first so the entities added by the later replacements are not
     * escaped again; for example, a<b becomes a&lt;b.
     */
    fun xmlEscape(s: String): String = s
        .replace("&", "&amp;")
        .replace("\"", "&quot;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
}
