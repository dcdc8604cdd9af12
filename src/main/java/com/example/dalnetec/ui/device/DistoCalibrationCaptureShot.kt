package com.example.dalnetec.ui.device

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.dalnetec.disto.DistoCalibrationQuickCheck

/**
 * Helper that captures one shot for the next step once permissions are granted.
 */
internal class DistoCalibrationCaptureShot(
    private val context: Context,
    private val awaiting: MutableState<Boolean>,
    private val samples: MutableState<List<DistoCalibrationQuickCheck.Sample>>,
    private val result: MutableState<DistoCalibrationQuickCheck.Result?>,
) {
    /**
     * Passes the caller's own state holders through, so any updates made during the capture land
     * in them. It must run inside a coroutine.
     */
    suspend fun run() {
        captureShot(context, { awaiting.value = it }, { samples.value }, { samples.value = it }) { result.value = it }
    }
}
