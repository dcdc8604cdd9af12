package com.example.dalnetec.disto

import android.content.Context
import com.example.dalnetec.data.SurveyFieldDeviceKind

/** DistoX BLE driver through `DistoBleController`. */
internal object DistoSapBleDriver : FieldDeviceDriver {
    override val kind = SurveyFieldDeviceKind.DISTO_X_BLE

    override fun isReady(): Boolean = DistoBleController.isGattReady()

    /**
     * Prepare and read exclude the same SAP6 name pattern. Changing one without the other gives the
     * two calls different device filters.
     */
    override suspend fun prepare(
        context: Context,
        deviceAddress: String?,
    ): FieldDeviceError? = DistoBleController.prepareGattSession(
        context,
        deviceAddress = deviceAddress,
        excludeNameRegex = FieldDeviceScanProfiles.SAP6_NAME_REGEX,
    )

    override suspend fun awaitNextLegPacket(
        context: Context,
        timeoutMs: Long,
        triggerShot: Boolean,
        deviceAddress: String?,
    ): FieldDevicePacketResult = DistoBleController.awaitNextLegPacket(
        context,
        timeoutMs,
        triggerShot,
        excludeNameRegex = FieldDeviceScanProfiles.SAP6_NAME_REGEX,
        deviceAddress = deviceAddress,
    )

    /**
     * This object holds no state. The session lives in DistoBleController.
     */
    override fun disconnect() = DistoBleController.disconnect()
}
