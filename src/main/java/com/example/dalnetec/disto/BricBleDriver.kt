/*
 * Adapts the BRIC4/BRIC5 controller to FieldDeviceDriver by forwarding each member directly to
 * BricBleController. prepare passes only the address, so the controller's default 12 s scan
 * timeout applies.
 */
package com.example.dalnetec.disto

import android.content.Context
import com.example.dalnetec.data.SurveyFieldDeviceKind

internal object BricBleDriver : FieldDeviceDriver {
    override val kind: SurveyFieldDeviceKind = SurveyFieldDeviceKind.BRIC_4_5

    override fun isReady(): Boolean = BricBleController.isGattReady()

    override suspend fun prepare(context: Context, deviceAddress: String?): FieldDeviceError? =
        BricBleController.prepareGattSession(context, deviceAddress = deviceAddress)

    override suspend fun awaitNextLegPacket(
        context: Context,
        timeoutMs: Long,
        triggerShot: Boolean,
        deviceAddress: String?,
    ): FieldDevicePacketResult =
        BricBleController.awaitNextLegPacket(context, timeoutMs, triggerShot, deviceAddress)

    override fun disconnect() = BricBleController.disconnect()
}
