/*
 * Clears keep-screen-on on the held view once Compose disposes the effect that returned this
 * result.
 */
package com.example.dalnetec.ui.points

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

/** Turns keep-screen-on off when disposed. */
internal class PointFormDialogDisposeScreenOn(private val view: View) : DisposableEffectResult {

    override fun dispose() {
        view.keepScreenOn = false
    }
}
