package com.example.dalnetec.data

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Stores, per project, the id of the reference point of the cave
 * entrance in the session DataStore.
 *
 * Design:
 *  - Singleton held by the companion + [getOrCreate], DataStore scoped
 *    to `applicationContext`.
 *  - The inner `CoroutineScope` is a `SupervisorJob + Dispatchers.IO`
 *    with a `handler->Log.e` for uncaught exceptions.
 *
 * The flow exposes only a `String?` (the id of the reference
 * point, or `null` while none is chosen).
 */
class EntranceReferenceRepository private constructor(
    private val appContext: Context,
) {

    /**
     * SupervisorJob keeps one failed write from cancelling the scope, so later writes still run;
     * the scope is never cancelled and lives as long as the singleton.
     */
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, throwable ->
            if (throwable !is CancellationException) {
                Log.e("EntranceRefRepo", "Coroutine non capturée (entrée de cavité)", throwable)
            }
        },
    )

    /** Preferences key for one project, scoped by `projectId`. */
    private fun key(projectId: String): Preferences.Key<String> =
        stringPreferencesKey("entrance_ref_point_$projectId")

    /** Observable flow of the reference point id (or `null`). */
    fun entrancePointId(projectId: String): Flow<String?> =
        appContext.sessionDataStore.data.map { prefs -> prefs[key(projectId)] }

    /** One-shot suspending read, not a new flow. */
    suspend fun getEntrancePointId(projectId: String): String? =
        entrancePointId(projectId).first()

    /** Stores the reference point id (or removes it when `null`). */
    fun setEntrancePointId(projectId: String, pointId: String?) {
        // Fire-and-forget: this returns before the write lands, so an immediate getEntrancePointId
        // may still read the previous value.
        scope.launch {
            // edit applies the change atomically; removing the key makes entrancePointId emit
            // null.
            appContext.sessionDataStore.edit { preferences ->
                if (pointId == null) preferences.remove(key(projectId))
                else preferences[key(projectId)] = pointId
            }
        }
    }

    companion object {
        /**
         * Volatile makes a fully built instance visible to other threads before they skip the
         * lock.
         */
        @Volatile
        private var instance: EntranceReferenceRepository? = null

        /**
         * Returns the one instance for the application, created
         * lazily with double-checked locking, scoped to
         * `applicationContext`.
         */
        fun getOrCreate(context: Context): EntranceReferenceRepository {
            // Holding only the application context keeps the singleton from retaining an Activity.
            val appCtx = context.applicationContext
            return instance ?: synchronized(this) {
                instance ?: EntranceReferenceRepository(appCtx).also { instance = it }
            }
        }
    }
}
