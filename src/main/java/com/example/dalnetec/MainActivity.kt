/*
 * Single activity that applies the saved app locale to its context, points the osmdroid map
 * library at app-private storage for its files and tile cache, then shows the Compose App.
 * Failures in locale wrapping or map setup are absorbed so the UI still starts. Field devices are
 * disconnected each time the activity stops.
 */
package com.example.dalnetec

import android.content.Context
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

import com.example.dalnetec.disto.disconnectAllFieldDevices
import com.example.dalnetec.util.AppLocaleBootstrap
import com.example.dalnetec.util.StartupCrashLog

import java.io.File

import org.osmdroid.config.Configuration

class MainActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        try {
            super.attachBaseContext(AppLocaleBootstrap.wrapContext(newBase))
        } catch (t: Throwable) {
            super.attachBaseContext(newBase)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            Configuration.getInstance().apply {
                val prefs = getSharedPreferences("osmdroid", MODE_PRIVATE)

                val osmBase = File(filesDir, "osmdroid")
                osmBase.mkdirs()

                val tileCacheDir = File(osmBase, "tiles")
                tileCacheDir.mkdirs()
                setOsmdroidBasePath(osmBase)
                setOsmdroidTileCache(tileCacheDir)
                load(this@MainActivity, prefs)

                // Tile download requests are identified by the package name.
                userAgentValue = packageName
            }
        } catch (t: Throwable) {
            // The failure is written under a fixed tag, and onCreate continues to setContent
            // without the remaining map configuration.
            StartupCrashLog.write(this, t, "osmdroid_init")
        }

        enableEdgeToEdge()
        setContent {
            App()
        }
    }

    override fun onStop() {
        super.onStop()
        // runCatching swallows any disconnect failure, so onStop always completes.
        runCatching { disconnectAllFieldDevices() }
    }
}

@Preview
@Composable
fun AppAndroidPreview() {
    App()
}
