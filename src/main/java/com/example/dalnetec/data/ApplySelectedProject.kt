/*
 * Stores id as the current project id, overwriting any previous value.
 */
package com.example.dalnetec.data

import androidx.datastore.preferences.core.MutablePreferences

private fun applySelectedProject(
    p: MutablePreferences,
    id: String,
) {
    p[currentProjectIdKey] = id
}
