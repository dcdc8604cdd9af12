package com.example.dalnetec.util

import android.content.Context
import android.content.res.Configuration
import com.example.dalnetec.data.AppLanguageStorage
import java.util.Locale

/**
 * Applique la langue enregistrée au démarrage (Application et Activity, dans attachBaseContext).
 */
object AppLocaleBootstrap {

    fun wrapContext(base: Context): Context {
        // Read synchronously from SharedPreferences: DataStore is not ready this early.
        val locale = Locale.forLanguageTag(AppLanguageStorage.readFast(base).localeTag)
        Locale.setDefault(locale)
        // Only the locale is overridden; the rest follows the base context (an Activity keeps
        // its own overrides).
        val config = Configuration()
        config.setLocale(locale)
        return base.createConfigurationContext(config)
    }
}
