/*
 * Reads and writes the survey field device kind in the session DataStore; the flow converts the
 * stored raw value with SurveyFieldDeviceKind.fromRaw, and the setter stores preferenceValue under
 * that key.
 */
package com.example.dalnetec.data

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Survey field device kind stored in the session preferences. */
fun Context.surveyFieldDeviceKindFlow(): Flow<SurveyFieldDeviceKind> =
    sessionDataStore.data.map { preferences: Preferences ->
        SurveyFieldDeviceKind.fromRaw(preferences[surveyFieldDeviceKindKey])
    }

/**
 * Collectors of surveyFieldDeviceKindFlow receive the new kind once this write completes.
 */
suspend fun Context.setSurveyFieldDeviceKind(kind: SurveyFieldDeviceKind) {
    // DataStore edit applies the change as one atomic update and suspends until it is written.
    sessionDataStore.edit { mutablePreferences: MutablePreferences ->
        mutablePreferences[surveyFieldDeviceKindKey] = kind.preferenceValue
    }
}
