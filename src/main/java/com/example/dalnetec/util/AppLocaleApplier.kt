package com.example.dalnetec.util

import android.content.Context
import android.content.res.Configuration
import com.example.dalnetec.data.AppLanguage
import java.util.Locale

/**
 * Applique [AppLanguage] au processus en cours (locale par défaut et ressources de l'application).
 * Les activités la reprennent à leur recréation via [AppLocaleBootstrap].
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
