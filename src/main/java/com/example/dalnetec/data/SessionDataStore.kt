/*
 * Declares one preferences DataStore on Context, stored under the name apocket_session, plus the
 * typed keys that name its session settings. A key only names an entry, so each value is absent
 * until first written and readers must handle null.
 */
package com.example.dalnetec.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/** Stored session preferences (DataStore). */
val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "apocket_session")

/** Id of the current project. */
val currentProjectIdKey = stringPreferencesKey("current_project_id")
val surveyEntryModeKey = stringPreferencesKey("survey_entry_mode")
val surveyFieldDeviceKindKey = stringPreferencesKey("survey_field_device_kind")
val displayModeKey = stringPreferencesKey("display_mode")
val appLanguageKey = stringPreferencesKey("app_language")
/**
 * This is the only key here that holds a Boolean rather than a String, so it is built with
 * booleanPreferencesKey.
 */
val surveyAverageRepeatedShotsKey = booleanPreferencesKey("survey_average_repeated_shots")
