/*
 * Serves SAP_6 through the DistoBleController shared with DISTO_X_BLE, passing SAP6_NAME_REGEX as
 * the include filter on both prepare and fetch.
 */
package com.example.dalnetec.disto

import android.content.Context

import com.example.dalnetec.data.SurveyFieldDeviceKind

/** SAP6 through the shared DISTO BLE controller, filtered by SAP6 names. */
internal object Sap6BleDriver : FieldDeviceDriver {
    override val kind = SurveyFieldDeviceKind.SAP_6

    /**
     * Reports the shared controller's GATT state, which is not specific to SAP6.
     */
    override fun isReady(): Boolean = DistoBleController.isGattReady()

    override suspend fun prepare(context: Context, deviceAddress: String?): FieldDeviceError? =
        DistoBleController.prepareGattSession(
            context,
            includeNameRegex = FieldDeviceScanProfiles.SAP6_NAME_REGEX,
            deviceAddress = deviceAddress,
        )

    override suspend fun awaitNextLegPacket(
        context: Context,
        timeoutMs: Long,
        triggerShot: Boolean,
        deviceAddress: String?,
    ): FieldDevicePacketResult =
        DistoBleController.awaitNextLegPacket(
            context,
            timeoutMs,
            triggerShot,
            FieldDeviceScanProfiles.SAP6_NAME_REGEX,
            deviceAddress = deviceAddress,
        )

    /**
     * Disconnects the shared controller, which also drops any DISTO_X_BLE session on it.
     */
    override fun disconnect() = DistoBleController.disconnect()
}
