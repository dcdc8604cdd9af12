/*
 * Turns platform checks into the first blocking FieldDeviceError, or null when a BLE or classic
 * Bluetooth session may start. It also holds shared connect helpers: the adapter lookup, the error
 * for an unresolved device and a polling wait for GATT readiness. The checks run in a fixed order,
 * so missing hardware is reported before permissions, and permissions before adapter state.
 */
package com.example.dalnetec.disto

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context

internal fun Context.blePreflightError(): FieldDeviceError? {
    if (!DistoBleController.hasBleHardware(this)) {
        return FieldDeviceError.NO_BLE_HARDWARE
    }
    if (!DistoBleController.hasConnectPermission(this) ||
        !DistoBleController.hasScanPermission(this)
    ) {
        return FieldDeviceError.PERMISSION_DENIED
    }
    val adapter = bleBluetoothAdapter(this) ?: return FieldDeviceError.BLUETOOTH_OFF
    if (!adapter.isEnabled) {
        return FieldDeviceError.BLUETOOTH_OFF
    }
    return null
}

internal fun bleBluetoothAdapter(context: Context): BluetoothAdapter? {
    val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    return manager?.adapter
}

internal fun resolveConnectFailure(deviceAddress: String?): FieldDeviceError {
    // With no address the device could only come from a scan, so a null device means the scan
    // found nothing; with an address the result counts as a connection failure.
    return if (deviceAddress.isNullOrBlank()) {
        FieldDeviceError.SCAN_EMPTY
    } else {
        FieldDeviceError.GATT_FAILED
    }
}

internal fun Context.sppPreflightError(): FieldDeviceError? {
    if (!SppDistoController.hasBluetooth(this)) {
        return FieldDeviceError.BLUETOOTH_OFF
    }
    if (!SppDistoController.hasConnectPermission(this)) {
        return FieldDeviceError.PERMISSION_DENIED
    }
    val adapter = bleBluetoothAdapter(this) ?: return FieldDeviceError.BLUETOOTH_OFF
    if (!adapter.isEnabled) {
        return FieldDeviceError.BLUETOOTH_OFF
    }
    return null
}

internal fun awaitGattNotifyReady(
    notifyReady: () -> Boolean,
    disconnect: () -> Unit,
    timeoutMs: Long = 10_000L
): FieldDeviceError? {
    val deadline = System.currentTimeMillis() + timeoutMs
    // Polls every 80 ms on the calling thread until ready or past the deadline. The check after
    // the loop catches readiness set during the last sleep, and a failed wait disconnects before
    // returning GATT_FAILED.
    while (!notifyReady() && System.currentTimeMillis() < deadline) {
        Thread.sleep(80L)
    }
    if (!notifyReady()) {
        disconnect()
        return FieldDeviceError.GATT_FAILED
    }
    return null
}
