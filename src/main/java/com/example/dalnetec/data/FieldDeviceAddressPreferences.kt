/*
 * Keeps one saved address string per SurveyFieldDeviceKind in sessionDataStore, under a key built
 * from the kind's preferenceValue. Reading, writing and clearing all go through
 * fieldDeviceAddressKey, so they always address the same entry for a given kind.
 */
package com.example.dalnetec.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** Preference key holding the saved address for one device kind. */
internal fun fieldDeviceAddressKey(kind: SurveyFieldDeviceKind): String =
    "field_device_addr_${kind.preferenceValue}"

/** Last saved address per device kind; `null` when none has been stored. */
fun Context.savedFieldDeviceAddressFlow(kind: SurveyFieldDeviceKind): Flow<String?> {
    return sessionDataStore.data.map { it[stringPreferencesKey(fieldDeviceAddressKey(kind))] }
}

suspend fun Context.getSavedFieldDeviceAddress(kind: SurveyFieldDeviceKind): String? {
    // first() returns the current stored value once and does not keep watching; it is null when
    // the key is absent.
    return savedFieldDeviceAddressFlow(kind).first()
}

suspend fun Context.setSavedFieldDeviceAddress(kind: SurveyFieldDeviceKind, address: String) {
    sessionDataStore.edit { prefs ->
        prefs[stringPreferencesKey(fieldDeviceAddressKey(kind))] = address
    }
}

/**
 * Once the key is removed, the flow and the getter report null for that kind again.
 */
suspend fun Context.clearSavedFieldDeviceAddress(kind: SurveyFieldDeviceKind) {
    sessionDataStore.edit { prefs ->
        prefs.remove(stringPreferencesKey(fieldDeviceAddressKey(kind)))
    }
}
