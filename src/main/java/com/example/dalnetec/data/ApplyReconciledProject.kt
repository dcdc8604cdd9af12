/*
 * Stores chosen as the current project id, or removes that key when chosen is null.
 */
package com.example.dalnetec.data

import androidx.datastore.preferences.core.MutablePreferences

private fun applyReconciledProject(
    p: MutablePreferences,
    chosen: String?,
) {
    if (chosen != null) {
        p[currentProjectIdKey] = chosen
    } else {
        p.remove(currentProjectIdKey)
    }
}
