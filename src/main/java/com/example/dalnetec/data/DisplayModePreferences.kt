/*
 * Context extensions that read and write the display mode through
 * InterfacePreferencesRepository.getOrCreate for this context.
 */
package com.example.dalnetec.data

import android.content.Context
import kotlinx.coroutines.flow.Flow

fun Context.displayModeFlow(): Flow<DisplayMode> =
    InterfacePreferencesRepository.getOrCreate(this).displayMode

fun Context.setDisplayMode(mode: DisplayMode) {
    InterfacePreferencesRepository.getOrCreate(this).setDisplayMode(mode)
}
