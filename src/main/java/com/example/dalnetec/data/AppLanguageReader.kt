package com.example.dalnetec.data

import android.content.Context

/** Synchronous read of the UI language. */
object AppLanguageReader {
    /**
     * Reads SharedPreferences only and never waits on DataStore. Returns FRENCH when nothing is
     * cached.
     */
    fun readSync(context: Context): AppLanguage = AppLanguageStorage.readFast(context)
}
