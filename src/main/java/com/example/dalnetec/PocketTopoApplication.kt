/*
 * Process entry point that wraps the base context with the saved locale and enables vector
 * drawables from resources. It then installs the startup crash log, initialises the file log, and
 * warms the language cache and interface preferences.
 */
package com.example.dalnetec

import android.app.Application
import android.content.Context

import androidx.appcompat.app.AppCompatDelegate

import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.data.AppLanguageStorage
import com.example.dalnetec.util.AppFileLog
import com.example.dalnetec.util.AppLocaleBootstrap
import com.example.dalnetec.util.StartupCrashLog

class PocketTopoApplication : Application() {

    override fun attachBaseContext(base: Context) {
        try {
            super.attachBaseContext(AppLocaleBootstrap.wrapContext(base))
        } catch (t: Throwable) {
            super.attachBaseContext(base)
        }
    }

    override fun onCreate() {
        super.onCreate()
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        StartupCrashLog.install(this)
        AppFileLog.init(this)
        // Both steps share one runCatching, so if the language-cache step throws, interface
        // preferences are not initialised and only the failure is logged.
        runCatching {
            AppLanguageStorage.ensureCachedFromDataStore(this)
            AppContainer.initInterfacePreferences(this)
        }.onFailure { StartupCrashLog.write(this, it, "initInterfacePreferences") }
    }
}
