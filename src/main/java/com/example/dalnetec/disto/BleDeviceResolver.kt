package com.example.dalnetec.disto

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice

/**
 * Resolves a BLE device.
 * Fast path uses [BluetoothAdapter.getRemoteDevice]; [orScan] is the fallback when the
 * address is missing, blank or invalid.
 */
internal fun BluetoothAdapter.resolveBleDevice(
    deviceAddress: String?,
    orScan: () -> BluetoothDevice?
): BluetoothDevice? {
    // A blank address skips the fast path, and a malformed one makes getRemoteDevice throw
    // IllegalArgumentException, which falls through to scanning.
    val fast = deviceAddress?.takeIf { it.isNotBlank() }?.let { address ->
        try {
            getRemoteDevice(address)
        } catch (_: IllegalArgumentException) {
            null
        }
    }
    // orScan runs only when the fast path produced no device.
    return fast ?: orScan()
}
