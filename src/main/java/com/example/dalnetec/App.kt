/*
 * Root composable that obtains the shared interface-preferences repository, then renders the app
 * inside StorageAwareApp. The display mode collected from the repository drives the theme, so a
 * mode change recomposes the themed content.
 */
package com.example.dalnetec

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.example.dalnetec.data.InterfacePreferencesRepository
import com.example.dalnetec.storage.StorageAwareApp
import com.example.dalnetec.theme.PocketTopoTheme

@Composable
fun App() {
    val context = LocalContext.current.applicationContext
    // Keyed on the application context, so getOrCreate is not called again on recomposition.
    val repository = remember(context) {
        InterfacePreferencesRepository.getOrCreate(context)
    }
    StorageAwareApp {
        val displayMode by repository.displayMode.collectAsStateWithLifecycle()
        PocketTopoTheme(displayMode = displayMode) {
            PocketTopoApp()
        }
    }
}
