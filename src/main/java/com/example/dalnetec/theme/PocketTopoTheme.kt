/*
 * Chooses the app's Material 3 colour scheme from a DisplayMode and the system dark setting, and
 * wraps the UI in MaterialTheme with that scheme. PocketTopoTheme first decides whether the mode
 * is dark, then picks one of three private schemes: light, dark, or energy-saving. It also
 * publishes the chosen mode through LocalDisplayMode, so composables below it can read the mode
 * itself, not just its colours.
 */
package com.example.dalnetec.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import com.example.dalnetec.data.DisplayMode

// Forest green + natural stone + warm earth + mist
private val ForestGreen = Color(0xFF1B5E20)  // deep forest canopy
private val Moss        = Color(0xFF2E7D32)  // moss-green (main)
private val Sand        = Color(0xFFE8E4D9)  // warm parchment/field-notebook

/**
 * Used only when the resolved mode is not dark; roles not set here keep the lightColorScheme
 * defaults.
 */
private val LightScheme = lightColorScheme(
    primary                 = Moss,
    onPrimary               = Color.White,
    primaryContainer        = Color(0xFFC8E6C9),
    onPrimaryContainer      = Color(0xFF002106),
    secondary               = ForestGreen,
    onSecondary             = Color.White,
    tertiary                = Color(0xFF386668),
    surface                 = Color(0xFFF7F5F0),
    surfaceContainerHighest = Sand
)

/**
 * Used for DARK, and for DEFAULT while the system is in dark theme.
 */
private val DarkScheme = darkColorScheme(
    primary                 = Color(0xFF97D5A4),   // muted sage green for dark bg
    onPrimary               = Color(0xFF003911),
    primaryContainer        = Color(0xFF00531C),
    onPrimaryContainer      = Color(0xFFB3F0BF),
    secondary               = Color(0xFF97D5A4),
    onSecondary             = Color(0xFF003911),
    tertiary                = Color(0xFFA0CFD2),
    background              = Color(0xFF0A0C0A),   // very dark forest
    onBackground            = Color(0xFFE2E6E2),
    surface                 = Color(0xFF101410),
    onSurface               = Color(0xFFE2E6E2),
    surfaceContainerHighest = Color(0xFF2A322B)    // stone grey-green
)

/**
 * A second dark scheme, used only when displayMode is ENERGY_SAVING.
 */
private val EnergySavingScheme = darkColorScheme(
    primary                 = Color(0xFF6BA876),
    onPrimary               = Color(0xFF0D2814),
    primaryContainer        = Color(0xFF4A6B52),
    onPrimaryContainer      = Color(0xFFD8EADA),
    secondary               = Color(0xFF6BA876),
    onSecondary             = Color(0xFF0D2814),
    tertiary                = Color(0xFF7A9A9D),
    background              = Color(0xFF424542),
    onBackground            = Color(0xFFECEEEC),
    surface                 = Color(0xFF4A4D4A),
    onSurface               = Color(0xFFECEEEC),
    surfaceContainerHighest = Color(0xFF565956)
)

/**
 * Reads as DEFAULT anywhere outside a PocketTopoTheme. Because it is static, changing the provided
 * value recomposes the whole subtree under the provider.
 */
val LocalDisplayMode: ProvidableCompositionLocal<DisplayMode> = staticCompositionLocalOf { DisplayMode.DEFAULT }

@Composable
fun PocketTopoTheme(
    displayMode: DisplayMode = DisplayMode.DEFAULT,
    content: @Composable () -> Unit
) {
    // Read on every composition, so DEFAULT follows the system setting when it changes.
    val systemInDarkTheme = isSystemInDarkTheme()
    // A when expression must cover every DisplayMode value, so any new mode needs a branch here
    // before this compiles.
    val dark = when (displayMode) {
        DisplayMode.DEFAULT         -> systemInDarkTheme
        DisplayMode.ENERGY_SAVING   -> true
        DisplayMode.DARK            -> true
    }
    // The check for !dark comes first, so ENERGY_SAVING is only considered once dark is known. For
    // example, DEFAULT with a light system gives LightScheme, DARK gives DarkScheme, and
    // ENERGY_SAVING gives EnergySavingScheme.
    val scheme: ColorScheme = when {
        !dark -> LightScheme
        displayMode == DisplayMode.ENERGY_SAVING -> EnergySavingScheme
        else -> DarkScheme
    }
    // Provides the requested mode, not the resolved one, so DEFAULT stays DEFAULT for readers even
    // when the system is dark.
    CompositionLocalProvider(LocalDisplayMode provides displayMode) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
