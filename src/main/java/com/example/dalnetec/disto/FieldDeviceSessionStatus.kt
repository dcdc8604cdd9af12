package com.example.dalnetec.disto

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Last BLE/SPP field-device failure. */
object FieldDeviceSessionStatus {
    private val _lastError = MutableStateFlow<FieldDeviceError?>(null)
    val lastError = _lastError.asStateFlow()

    /** Increments on each reported failure, even if [FieldDeviceError] equals the previous one. */
    private val _lastErrorRevision = MutableStateFlow(0L)
    val lastErrorRevision = _lastErrorRevision.asStateFlow()

    /**
     * The error is set before the revision, so a collector that reacts to the revision reads the
     * new error.
     */
    internal fun report(error: FieldDeviceError) {
        _lastError.value = error
        _lastErrorRevision.value = _lastErrorRevision.value + 1L
    }

    internal fun clear() {
        _lastError.value = null
        // Revision is kept; the next failure bumps it again.
    }

    /**
     * This clears only the error and leaves the revision count unchanged.
     */
    fun clearError() = clear()
}
