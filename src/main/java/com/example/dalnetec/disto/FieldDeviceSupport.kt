/*
 * Answers per-kind capability questions for field devices: whether a kind is implemented, which
 * transport it uses, and whether fetching triggers a shot. It also supplies per-kind hint string
 * resources and the Bluetooth permissions that must be granted. Each when covers
 * SurveyFieldDeviceKind directly, so callers need no kind-specific branches of their own.
 */
package com.example.dalnetec.disto

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import com.example.dalnetec.R
import com.example.dalnetec.data.SurveyFieldDeviceKind
import com.example.dalnetec.data.SurveyFieldDeviceKind.BRIC_4_5
import com.example.dalnetec.data.SurveyFieldDeviceKind.CAVWAY_X1_XBLE
import com.example.dalnetec.data.SurveyFieldDeviceKind.DISTO_X310_A3_SPP
import com.example.dalnetec.data.SurveyFieldDeviceKind.DISTO_XBLE_UART
import com.example.dalnetec.data.SurveyFieldDeviceKind.DISTO_X_BLE
import com.example.dalnetec.data.SurveyFieldDeviceKind.NONE
import com.example.dalnetec.data.SurveyFieldDeviceKind.SAP_5
import com.example.dalnetec.data.SurveyFieldDeviceKind.SAP_6

object FieldDeviceSupport {

    /**
     * Every kind except NONE counts as implemented.
     */
    fun isImplemented(kind: SurveyFieldDeviceKind): Boolean = kind != NONE

    /**
     * The six BLE kinds; DISTO_X310_A3_SPP and NONE fall to else.
     */
    fun usesBle(kind: SurveyFieldDeviceKind): Boolean = when (kind) {
        DISTO_X_BLE, DISTO_XBLE_UART, SAP_5, SAP_6, BRIC_4_5, CAVWAY_X1_XBLE -> true
        else -> false
    }

    fun usesClassicSpp(kind: SurveyFieldDeviceKind): Boolean = kind == DISTO_X310_A3_SPP

    /**
     * Gives the same set as usesBle, but it lists every kind without else. A newly added kind
     * therefore fails to compile until it is placed.
     */
    fun triggersRemoteShotOnFetch(kind: SurveyFieldDeviceKind): Boolean = when (kind) {
        DISTO_X_BLE, DISTO_XBLE_UART, SAP_5, SAP_6, BRIC_4_5, CAVWAY_X1_XBLE -> true
        DISTO_X310_A3_SPP, NONE -> false
    }

    /**
     * This when is exhaustive, so each kind, NONE included, maps to its own hint string.
     */
    fun connectionHintRes(kind: SurveyFieldDeviceKind): Int = when (kind) {
        DISTO_X_BLE -> R.string.device_hint_disto_ble
        DISTO_XBLE_UART -> R.string.device_hint_disto_xble_uart
        SAP_5 -> R.string.device_hint_sap5
        SAP_6 -> R.string.device_hint_sap6
        BRIC_4_5 -> R.string.device_hint_bric
        CAVWAY_X1_XBLE -> R.string.device_hint_cavway
        DISTO_X310_A3_SPP -> R.string.device_hint_spp
        NONE -> R.string.device_hint_none
    }

    /**
     * Exhaustive like connectionHintRes, giving one measure hint per kind.
     */
    fun measureHintRes(kind: SurveyFieldDeviceKind): Int = when (kind) {
        DISTO_X_BLE -> R.string.device_measure_hint_disto_ble
        DISTO_XBLE_UART -> R.string.device_measure_hint_disto_xble_uart
        SAP_5 -> R.string.device_measure_hint_sap5
        SAP_6 -> R.string.device_measure_hint_sap6
        BRIC_4_5 -> R.string.device_measure_hint_bric
        CAVWAY_X1_XBLE -> R.string.device_measure_hint_cavway
        DISTO_X310_A3_SPP -> R.string.device_measure_hint_spp
        NONE -> R.string.device_measure_hint_none
    }

    /**
     * On S (API 31) and later, SPP needs only BLUETOOTH_CONNECT, while BLE kinds also need
     * BLUETOOTH_SCAN. Before S, SPP needs BLUETOOTH and BLE kinds need ACCESS_FINE_LOCATION.
     */
    fun requiredPermissions(kind: SurveyFieldDeviceKind): Array<String> = when (kind) {
        DISTO_X310_A3_SPP -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.BLUETOOTH)
        }
        NONE -> emptyArray()
        else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    /**
     * all() on an empty array is true, so NONE always reports its permissions as granted.
     */
    fun hasAllPermissions(context: Context, kind: SurveyFieldDeviceKind): Boolean =
        requiredPermissions(kind).all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
}
