/*
 * Sets the current project to next, or removes the key when next is null.
 */
package com.example.dalnetec.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun deleteProjectEdit(next: String?, preferences: MutablePreferences) {
    if (next != null) {
        preferences[currentProjectIdKey] = next
    } else {
        preferences.remove(currentProjectIdKey)
    }
}
