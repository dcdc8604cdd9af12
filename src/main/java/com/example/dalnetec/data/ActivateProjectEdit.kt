/*
 * Marks the given id as the current project within an ongoing preferences edit.
 */
package com.example.dalnetec.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun activateProjectEdit(id: String, preferences: MutablePreferences) {
    preferences[currentProjectIdKey] = id
}
