/*
 * Keeps a SharedPreferences copy of the UI language so it can be read without suspending.
 * ensureCachedFromDataStore seeds that copy from the session DataStore only when the key is still
 * absent.
 */
package com.example.dalnetec.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

/** Synchronous read of the UI locale through SharedPreferences. */
object AppLanguageStorage {
    private const val PREF_NAME = "apocket_locale"
    private const val PREF_KEY = "app_language"

    fun readFast(context: Context): AppLanguage {
        val raw = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(PREF_KEY, null)
        return AppLanguage.fromRaw(raw)
    }

    fun writeFast(context: Context, language: AppLanguage) {
        // commit() writes synchronously, so a readFast immediately afterwards already sees the new
        // value.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_KEY, language.preferenceValue)
            .commit()
    }

    fun ensureCachedFromDataStore(context: Context) {
        if (context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).contains(PREF_KEY)) {
            return
        }
        // Blocks the calling thread until the DataStore's first emission. A missing language entry
        // becomes FRENCH through fromRaw(null) and is cached as "fr".
        runBlocking(Dispatchers.IO) {
            val language =
                context.sessionDataStore.data.map { AppLanguage.fromRaw(it[appLanguageKey]) }.first()
            writeFast(context, language)
        }
    }
}
