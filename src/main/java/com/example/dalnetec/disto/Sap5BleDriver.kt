/*
 * Adapts Sap5BleController to FieldDeviceDriver for SAP_5, passing each call straight through.
 */
package com.example.dalnetec.disto

import android.content.Context

import com.example.dalnetec.data.SurveyFieldDeviceKind

internal object Sap5BleDriver : FieldDeviceDriver {
    override val kind = SurveyFieldDeviceKind.SAP_5

    override fun isReady(): Boolean = Sap5BleController.isGattReady()

    /**
     * No scan timeout is passed, so the controller's default of 12_000 ms applies.
     */
    override suspend fun prepare(context: Context, deviceAddress: String?): FieldDeviceError? =
        Sap5BleController.prepareGattSession(context, deviceAddress = deviceAddress)

    override suspend fun awaitNextLegPacket(
        context: Context,
        timeoutMs: Long,
        triggerShot: Boolean,
        deviceAddress: String?,
    ): FieldDevicePacketResult = Sap5BleController.awaitNextLegPacket(context, timeoutMs, triggerShot, deviceAddress)

    override fun disconnect() = Sap5BleController.disconnect()
}
