/*
 * Stores the demo project's id as the current project id.
 */
package com.example.dalnetec.data

import androidx.datastore.preferences.core.MutablePreferences

private fun seedCurrentProject(
    p: MutablePreferences,
    demo: Project,
) {
    p[currentProjectIdKey] = demo.id
}
