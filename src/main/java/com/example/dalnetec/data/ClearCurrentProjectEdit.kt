/*
 * Removes the stored current project id within an ongoing preferences edit.
 */
package com.example.dalnetec.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun clearCurrentProjectEdit(preferences: MutablePreferences) {
    preferences.remove(currentProjectIdKey)
}
