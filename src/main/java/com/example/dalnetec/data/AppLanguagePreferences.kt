/*
 * Context extensions that read and write the UI language through the repository returned by
 * InterfacePreferencesRepository.getOrCreate for this context.
 */
package com.example.dalnetec.data

import android.content.Context
import kotlinx.coroutines.flow.Flow

/** Stored UI locale (French by default). */
fun Context.appLanguageFlow(): Flow<AppLanguage> =
    InterfacePreferencesRepository.getOrCreate(this).appLanguage

fun Context.setAppLanguage(language: AppLanguage) {
    InterfacePreferencesRepository.getOrCreate(this).setAppLanguage(language)
}
