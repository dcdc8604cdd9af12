/*
 * A dispose result that does nothing, for effects with nothing to undo.
 */
package com.example.dalnetec.ui.points

import androidx.compose.runtime.DisposableEffectResult

/** An empty dispose result. */
internal class PointFormDialogDisposeNoop : DisposableEffectResult {

    override fun dispose() = Unit
}
