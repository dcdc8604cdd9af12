/*
 * Gives each FieldDeviceError its user-facing string resource, one per constant.
 */
package com.example.dalnetec.disto

import androidx.annotation.StringRes

import com.example.dalnetec.R

/**
 * The when has no else branch, so adding an enum constant breaks compilation until it is mapped
 * here.
 */
@StringRes
fun FieldDeviceError.messageResId(): Int = when (this) {
    FieldDeviceError.PERMISSION_DENIED -> R.string.field_device_err_permission_denied
    FieldDeviceError.BLUETOOTH_OFF -> R.string.field_device_err_bluetooth_off
    FieldDeviceError.NO_BLE_HARDWARE -> R.string.field_device_err_no_ble_hardware
    FieldDeviceError.NO_DEVICE_SELECTED -> R.string.field_device_err_no_device_selected
    FieldDeviceError.SCAN_EMPTY -> R.string.field_device_err_scan_empty
    FieldDeviceError.GATT_FAILED -> R.string.field_device_err_gatt_failed
    FieldDeviceError.TIMEOUT -> R.string.field_device_err_timeout
    FieldDeviceError.PARSE_REJECTED -> R.string.field_device_err_parse_rejected
    FieldDeviceError.DEVICE_KIND_NONE -> R.string.field_device_err_device_kind_none
    FieldDeviceError.DRIVER_UNAVAILABLE -> R.string.field_device_err_driver_unavailable
}
