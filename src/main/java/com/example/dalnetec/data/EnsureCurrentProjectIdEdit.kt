/*
 * Writes first as the current project id, overwriting any stored value.
 */
package com.example.dalnetec.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun ensureCurrentProjectIdEdit(first: String, preferences: MutablePreferences) {
    preferences[currentProjectIdKey] = first
}
