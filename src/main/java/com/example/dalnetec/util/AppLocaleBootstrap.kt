package com.example.dalnetec.util

import android.content.Context
import android.content.res.Configuration
import com.example.dalnetec.data.AppLanguageStorage
import java.util.Locale

/**
 * Applies the stored language at start-up (Application and Activity, in attachBaseContext).
 */
object AppLocaleBootstrap {

    fun wrapContext(base: Context): Context {
        // Read synchronously from SharedPreferences: DataStore is not ready this early.
        val locale = Locale.forLanguageTag(AppLanguageStorage.readFast(base).localeTag)
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        val wrapped = base.createConfigurationContext(config)
        // An Activity's configuration context may still come back with the device locale (seen
        // under Robolectric): its resources are set to the stored language as well.
        @Suppress("DEPRECATION")
        wrapped.resources.updateConfiguration(config, wrapped.resources.displayMetrics)
        return wrapped
    }
}
