/*
 * Adapts SppDistoController's socket session to FieldDeviceDriver for DISTO_X310_A3_SPP. Each call
 * passes straight through.
 */
package com.example.dalnetec.disto

import android.content.Context

import com.example.dalnetec.data.SurveyFieldDeviceKind

internal object SppDistoDriver : FieldDeviceDriver {
    override val kind = SurveyFieldDeviceKind.DISTO_X310_A3_SPP

    override fun isReady(): Boolean = SppDistoController.isSocketReady()

    override suspend fun prepare(context: Context, deviceAddress: String?): FieldDeviceError? =
        SppDistoController.prepareSession(context, deviceAddress)

    /**
     * Passes triggerShot through unchanged, even though FieldDeviceSupport reports that this kind
     * does not trigger on fetch.
     */
    override suspend fun awaitNextLegPacket(
        context: Context,
        timeoutMs: Long,
        triggerShot: Boolean,
        deviceAddress: String?,
    ): FieldDevicePacketResult = SppDistoController.awaitNextLegPacket(context, timeoutMs, triggerShot, deviceAddress)

    override fun disconnect() = SppDistoController.disconnect()
}
