/*
 * Keeps the display mode and app language preferences in one shared instance, exposing each as a
 * StateFlow read from the session DataStore and writing changes back to it. Both flows start
 * eagerly on an IO scope, so each holds its default until the DataStore first emits. Language
 * changes go to AppLanguageStorage first, then to the DataStore, either in the background or by
 * blocking the caller.
 */
package com.example.dalnetec.data

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.edit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class InterfacePreferencesRepository private constructor(
    private val appContext: Context,
) {
    companion object {
        @Volatile
        private var instance: InterfacePreferencesRepository? = null

        /**
         * Double-checked locking: once set, the volatile read skips the lock, and the second check
         * inside synchronized keeps two racing threads from each building an instance.
         */
        fun getOrCreate(context: Context): InterfacePreferencesRepository {
            val appContext = context.applicationContext
            return instance ?: synchronized(this) {
                instance ?: InterfacePreferencesRepository(appContext).also { created ->
                    instance = created
                }
            }
        }
    }

    /**
     * SupervisorJob keeps one failed edit from cancelling the scope, so the flows and later writes
     * keep working; the handler logs every failure except cancellation.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, throwable ->
            if (throwable !is CancellationException) {
                Log.e("InterfacePrefsRepo", "Coroutine non capturée (préférences)", throwable)
            }
        }
    )

    val displayMode: StateFlow<DisplayMode> = appContext.sessionDataStore.data
        .map { prefs ->
            DisplayMode.fromRaw(prefs[displayModeKey])
        }
        .stateIn(scope, SharingStarted.Eagerly, DisplayMode.DEFAULT)

    val appLanguage: StateFlow<AppLanguage> = appContext.sessionDataStore.data
        .map { prefs ->
            AppLanguage.fromRaw(prefs[appLanguageKey])
        }
        .stateIn(scope, SharingStarted.Eagerly, AppLanguage.FRENCH)

    /**
     * Returns at once; the displayMode flow updates only after the edit finishes.
     */
    fun setDisplayMode(mode: DisplayMode) {
        scope.launch {
            appContext.sessionDataStore.edit { prefs ->
                prefs[displayModeKey] = mode.preferenceValue
            }
        }
    }

    fun setAppLanguage(language: AppLanguage) {
        AppLanguageStorage.writeFast(appContext, language)
        scope.launch {
            appContext.sessionDataStore.edit { prefs ->
                prefs[appLanguageKey] = language.preferenceValue
            }
        }
    }

    fun setAppLanguageSync(language: AppLanguage) {
        AppLanguageStorage.writeFast(appContext, language)
        // Blocks the calling thread until the DataStore edit is done, so the stored value is in
        // place when this returns.
        runBlocking(Dispatchers.IO) {
            appContext.sessionDataStore.edit { prefs ->
                prefs[appLanguageKey] = language.preferenceValue
            }
        }
    }

    /** Synchronous read of the stored language, without going through the flows. */
    fun getAppLanguageSync(): AppLanguage = AppLanguageReader.readSync(appContext)
}
