package com.example.dalnetec.util

import android.content.Context
import android.content.res.Configuration
import com.example.dalnetec.data.AppLanguage
import java.util.Locale

/**
 * Applies [AppLanguage] to the running process (default locale and application resources).
 * Activities pick it up when recreated, through [AppLocaleBootstrap].
 */
object AppLocaleApplier {

    fun apply(context: Context, language: AppLanguage) {
        val locale = Locale.forLanguageTag(language.localeTag)
        Locale.setDefault(locale)
        val resources = context.resources
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(config, resources.displayMetrics)
    }
}
