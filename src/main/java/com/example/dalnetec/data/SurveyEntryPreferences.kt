/*
 * Reads and writes two survey settings in sessionDataStore: the entry mode, stored as its
 * preference string and parsed back with fromRaw, and a repeated-shot averaging flag. Reads are
 * Flows that emit again whenever the store changes, and writes are suspending edits.
 */
package com.example.dalnetec.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

const val AVERAGED_REPEATED_SHOT_COUNT: Int = 3

fun Context.surveyEntryModeFlow(): Flow<SurveyEntryMode> =
    sessionDataStore.data.map { preferences ->
        SurveyEntryMode.fromRaw(preferences[surveyEntryModeKey])
    }

suspend fun Context.setSurveyEntryMode(mode: SurveyEntryMode) {
    sessionDataStore.edit { preferences ->
        preferences[surveyEntryModeKey] = mode.preferenceValue
    }
}

/**
 * A missing key reads as false, so averaging is off until it is set.
 */
fun Context.surveyAverageRepeatedShotsFlow(): Flow<Boolean> =
    sessionDataStore.data.map { preferences ->
        preferences[surveyAverageRepeatedShotsKey] ?: false
    }

suspend fun Context.setSurveyAverageRepeatedShots(enabled: Boolean) {
    sessionDataStore.edit { preferences ->
        preferences[surveyAverageRepeatedShotsKey] = enabled
    }
}
