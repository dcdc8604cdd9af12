package com.example.dalnetec.ui.points

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

/** Dispose 时关闭屏幕常亮。 */
internal class PointFormDialogDisposeScreenOn(private val view: View) : DisposableEffectResult {

    override fun dispose() {
        // Clears the flag on this view when the effect leaves composition.
        view.keepScreenOn = false
    }
}
