package com.example.dalnetec.ui.points

import androidx.compose.runtime.DisposableEffectResult

/** 空的 Dispose 结果。 */
internal class PointFormDialogDisposeNoop : DisposableEffectResult {

    /**
     * Disposal does nothing, so leaving composition has no side effect.
     */
    override fun dispose() = Unit
}
