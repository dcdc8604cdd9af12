/*
 * Failure reasons a driver's prepare can report, each mapped to a string by messageResId.
 */
package com.example.dalnetec.disto

enum class FieldDeviceError {
    PERMISSION_DENIED,
    BLUETOOTH_OFF,
    NO_BLE_HARDWARE,
    NO_DEVICE_SELECTED,
    SCAN_EMPTY,
    GATT_FAILED,
    TIMEOUT,
    PARSE_REJECTED,
    DEVICE_KIND_NONE,
    DRIVER_UNAVAILABLE
}
