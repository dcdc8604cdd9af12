/*
 * Stores next as the current project id, or removes that key when next is null.
 */
package com.example.dalnetec.data

import androidx.datastore.preferences.core.MutablePreferences

private fun applyNextProject(
    p: MutablePreferences,
    next: String?,
) {
    if (next != null) {
        p[currentProjectIdKey] = next
    } else {
        p.remove(currentProjectIdKey)
    }
}
