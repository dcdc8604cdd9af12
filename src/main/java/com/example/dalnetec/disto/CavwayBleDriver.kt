/*
 * Adapts the Cavway controller to FieldDeviceDriver by forwarding each call unchanged to
 * CavwayBleController. prepare passes only the address, so the controller's default 12 s scan
 * timeout applies.
 */
package com.example.dalnetec.disto

import android.content.Context
import com.example.dalnetec.data.SurveyFieldDeviceKind

internal object CavwayBleDriver : FieldDeviceDriver {
    override val kind: SurveyFieldDeviceKind = SurveyFieldDeviceKind.CAVWAY_X1_XBLE

    override fun isReady(): Boolean = CavwayBleController.isGattReady()

    override suspend fun prepare(context: Context, deviceAddress: String?): FieldDeviceError? =
        CavwayBleController.prepareGattSession(context, deviceAddress = deviceAddress)

    override suspend fun awaitNextLegPacket(
        context: Context,
        timeoutMs: Long,
        triggerShot: Boolean,
        deviceAddress: String?,
    ): FieldDevicePacketResult =
        CavwayBleController.awaitNextLegPacket(context, timeoutMs, triggerShot, deviceAddress)

    override fun disconnect() = CavwayBleController.disconnect()
}
