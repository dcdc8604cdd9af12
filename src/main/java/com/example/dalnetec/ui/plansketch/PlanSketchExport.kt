package com.example.dalnetec.ui.plansketch

/** Couleur ARGB → SVG `rgba` (alpha 0–1). */
internal fun argbToSvgRgba(argb: Int): String {
    // ushr keeps the channels unsigned when alpha sets the sign bit.
    val r = (argb ushr 16) and 0xFF
    val g = (argb ushr 8) and 0xFF
    val b = argb and 0xFF
    val a = ((argb ushr 24) and 0xFF).coerceIn(0, 255) / 255.0
    return "rgba($r,$g,$b,$a)"
}
