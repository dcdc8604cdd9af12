/*
 * Adapts DistoXbleBleController to FieldDeviceDriver by passing each call straight through; unlike
 * the SAP driver it passes prepareGattSession no name filter and keeps the default scan timeout.
 */
package com.example.dalnetec.disto

import android.content.Context
import com.example.dalnetec.data.SurveyFieldDeviceKind

/** DistoXBLE (UART GATT) driver through `DistoXbleBleController`. */
internal object DistoXbleUartDriver : FieldDeviceDriver {
    override val kind = SurveyFieldDeviceKind.DISTO_XBLE_UART

    override fun isReady(): Boolean = DistoXbleBleController.isGattReady()

    override suspend fun prepare(
        context: Context,
        deviceAddress: String?,
    ): FieldDeviceError? = DistoXbleBleController.prepareGattSession(
        context,
        deviceAddress = deviceAddress,
    )

    /**
     * Timeout, trigger choice and address go unchanged to the controller, which returns one packet
     * or an error.
     */
    override suspend fun awaitNextLegPacket(
        context: Context,
        timeoutMs: Long,
        triggerShot: Boolean,
        deviceAddress: String?,
    ): FieldDevicePacketResult = DistoXbleBleController.awaitNextLegPacket(
        context,
        timeoutMs,
        triggerShot,
        deviceAddress,
    )

    override fun disconnect() = DistoXbleBleController.disconnect()
}
