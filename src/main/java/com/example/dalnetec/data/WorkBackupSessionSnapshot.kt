/*
 * Turns the session DataStore into a versioned, indented JSON string and writes such a string back
 * into it. captureJson reads one snapshot of the preferences and groups field-device addresses by
 * SurveyFieldDeviceKind and every entrance-ref key into nested objects. applyJson checks the
 * version and writes only non-blank values inside a single edit, dropping entrance refs whose
 * point is not found. It then pushes any imported language to AppLanguageStorage and reconciles
 * the current project id through WorkBackupSession.
 */
package com.example.dalnetec.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import org.json.JSONObject

/**
 * Snapshot of the work session (the session DataStore) as JSON, for export and import.
 */
object WorkBackupSessionSnapshot {
    /**
     * Import accepts versions from 1 up to this value, so raising it keeps older snapshots
     * readable.
     */
    const val FORMAT_VERSION = 1
    const val SUGGESTED_FILE_SUFFIX = ".dalnetec_session.json"

    private const val KEY_FORMAT_VERSION = "formatVersion"
    private const val KEY_EXPORTED_AT = "exportedAtEpochMillis"
    private const val KEY_CURRENT_PROJECT_ID = "currentProjectId"
    private const val KEY_DISPLAY_MODE = "displayMode"
    private const val KEY_APP_LANGUAGE = "appLanguage"
    private const val KEY_SURVEY_ENTRY_MODE = "surveyEntryMode"
    private const val KEY_SURVEY_FIELD_DEVICE_KIND = "surveyFieldDeviceKind"
    private const val KEY_FIELD_DEVICE_ADDRESSES = "fieldDeviceAddresses"
    private const val KEY_ENTRANCE_REFS = "entranceRefsByProjectId"

    suspend fun captureJson(context: Context): String {
        val app = context.applicationContext
        val prefs = app.sessionDataStore.data.first()

        val fieldAddr = JSONObject()
        for (kind in SurveyFieldDeviceKind.entries) {
            // Only kinds in the current enum are exported, so an address stored under any other
            // kind value is not captured.
            val value = prefs[stringPreferencesKey("field_device_addr_${kind.preferenceValue}")]
            if (!value.isNullOrBlank()) {
                fieldAddr.put(kind.preferenceValue, value)
            }
        }

        val entranceRefs = JSONObject()
        // Non-string preference values are skipped. The key suffix after the prefix becomes the
        // JSON key (the project id), and the stored string is the point id.
        prefs.asMap().entries.forEach { (key, value) ->
            val name = key.name
            val ref = value as? String ?: return@forEach
            if (name.startsWith("entrance_ref_point_")) {
                entranceRefs.put(name.removePrefix("entrance_ref_point_"), ref)
            }
        }

        // put(name, null) adds no entry
        val root = JSONObject()
            .put(KEY_FORMAT_VERSION, FORMAT_VERSION)
            .put(KEY_EXPORTED_AT, System.currentTimeMillis())
            .put(KEY_CURRENT_PROJECT_ID, prefs[currentProjectIdKey])
            .put(KEY_DISPLAY_MODE, prefs[displayModeKey])
            .put(KEY_APP_LANGUAGE, prefs[appLanguageKey])
            .put(KEY_SURVEY_ENTRY_MODE, prefs[surveyEntryModeKey])
            .put(KEY_SURVEY_FIELD_DEVICE_KIND, prefs[surveyFieldDeviceKindKey])
            .put(KEY_FIELD_DEVICE_ADDRESSES, fieldAddr)
            .put(KEY_ENTRANCE_REFS, entranceRefs)

        // Indents nested objects by two spaces.
        return root.toString(2)
    }

    suspend fun applyJson(
        context: Context,
        json: String
    ): WorkBackupSessionApplyResult {
        val app = context.applicationContext
        return try {
            val root = JSONObject(json)
            // A missing or non-integer version yields -1 and fails the range check, as do 0 and
            // anything above FORMAT_VERSION.
            val version = root.optInt(KEY_FORMAT_VERSION, -1)
            if (version < 1 || version > FORMAT_VERSION) {
                return WorkBackupSessionApplyResult.fail(
                    WorkBackupSessionApplyError.UNSUPPORTED_VERSION
                )
            }

            val importedCurrentId = root.optString(KEY_CURRENT_PROJECT_ID, "").takeIf { it.isNotBlank() }
            var entranceRefsPruned = 0

            var languageToApplyImmediately: AppLanguage? = null
            // A field that is absent or blank in the JSON leaves the existing preference
            // unchanged, because import only adds or overwrites and never removes keys.
            app.sessionDataStore.edit { prefs ->
                root.optString(KEY_DISPLAY_MODE, "").takeIf { it.isNotBlank() }?.let {
                    prefs[displayModeKey] = it
                }
                root.optString(KEY_APP_LANGUAGE, "").takeIf { it.isNotBlank() }?.let { raw ->
                    prefs[appLanguageKey] = raw
                    languageToApplyImmediately = AppLanguage.fromRaw(raw)
                }
                root.optString(KEY_SURVEY_ENTRY_MODE, "").takeIf { it.isNotBlank() }?.let {
                    prefs[surveyEntryModeKey] = it
                }
                root.optString(KEY_SURVEY_FIELD_DEVICE_KIND, "").takeIf { it.isNotBlank() }?.let {
                    prefs[surveyFieldDeviceKindKey] = it
                }

                val fieldAddr = root.optJSONObject(KEY_FIELD_DEVICE_ADDRESSES)
                if (fieldAddr != null) {
                    // Kind keys are written as given, without checking them against
                    // SurveyFieldDeviceKind.
                    fieldAddr.keys().forEach { kindKey ->
                        val addr = fieldAddr.optString(kindKey, "")
                        if (addr.isNotBlank()) {
                            prefs[stringPreferencesKey("field_device_addr_$kindKey")] = addr
                        }
                    }
                }

                val entranceRefs = root.optJSONObject(KEY_ENTRANCE_REFS)
                if (entranceRefs != null) {
                    entranceRefs.keys().forEach { projectId ->
                        val pointId = entranceRefs.optString(projectId, "")
                        if (pointId.isBlank()) return@forEach
                        // A ref is kept only when that point exists in that project. For example,
                        // three refs with one missing point write two keys and leave
                        // entranceRefsPruned at 1.
                        if (WorkBackupSession.topoPointExistsForApply(app, projectId, pointId)) {
                            prefs[stringPreferencesKey("entrance_ref_point_$projectId")] = pointId
                        } else {
                            entranceRefsPruned++
                        }
                    }
                }
            }
            // Runs after the edit returns, so the language is pushed only once the DataStore write
            // has succeeded.
            languageToApplyImmediately?.let { lang ->
                AppLanguageStorage.writeFast(app, lang)
            }

            // Runs after the edit, so it works on the newly imported preferences and its result
            // carries any replaced project id.
            val reconciliation = WorkBackupSession.reconcileAfterImport(
                app,
                importedCurrentId
            )

            WorkBackupSessionApplyResult(
                success = true,
                reconciliation = reconciliation,
                skippedEntranceRefs = entranceRefsPruned
            )
        } catch (_: Exception) {
            // Any exception in the block maps to INVALID_FORMAT, including malformed JSON and a
            // failing DataStore write.
            WorkBackupSessionApplyResult.fail(WorkBackupSessionApplyError.INVALID_FORMAT)
        }
    }
}
