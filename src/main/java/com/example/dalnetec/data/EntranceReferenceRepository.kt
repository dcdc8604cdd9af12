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
 * Stocke, par projet, l'identifiant du point de référence de l'entrée
 * de la cavité dans le DataStore de session.
 *
 * Architecture :
 *  - Singleton en forme de companion + [getOrCreate], DataStore scopé
 *    à `applicationContext`.
 *  - Le `CoroutineScope` interne est un `SupervisorJob + Dispatchers.IO`
 *    avec un `handler->Log.e` pour les exceptions non capturées.
 *
 * Le flux n'expose qu'un `String?` (l'identifiant du point de
 * référence, ou `null` s'il n'est pas encore choisi).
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

    /** Clé Preferences pour un projet donné — scopée par `projectId`. */
    private fun key(projectId: String): Preferences.Key<String> =
        stringPreferencesKey("entrance_ref_point_$projectId")

    /** Flux observable de l'identifiant du point de référence (ou `null`). */
    fun entrancePointId(projectId: String): Flow<String?> =
        appContext.sessionDataStore.data.map { prefs -> prefs[key(projectId)] }

    /** Récupération ponctuelle suspensive (one-shot), pas un nouveau flux. */
    suspend fun getEntrancePointId(projectId: String): String? =
        entrancePointId(projectId).first()

    /** Persiste l'identifiant du point de référence (ou le retire si `null`). */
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
         * Renvoie l'unique instance pour l'application — création
         * lazy via double-checked locking, scopée à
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
