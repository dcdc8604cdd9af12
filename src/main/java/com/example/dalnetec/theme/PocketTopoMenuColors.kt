package com.example.dalnetec.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/**
 * Both shades are fixed; which one applies depends only on whether onSurface luminance exceeds
 * 0.5.
 */
object PocketTopoMenuColors {
    private val orange = Color(0xFFF57C00)
    private val orangeBright = Color(0xFFFFB74D)

    // Darker orange on light surfaces, brighter orange on dark ones: a light onSurface means a
    // dark surface.
    @Composable
    fun title(): Color =
        if (MaterialTheme.colorScheme.onSurface.luminance() > 0.5f) {
            orangeBright
        } else {
            orange
        }
}
