package com.example.dalnetec.disto

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import java.util.UUID

// ── Disto BLE UUIDs ───────────────────────────────────────────────────────────

private val UUID_SVC  = UUID.fromString("137c4435-8a64-4bcb-93f1-3792c6bdc965")
/**
 * LEG and CMD differ only in the last digit.
 */
private val UUID_LEG  = UUID.fromString("137c4435-8a64-4bcb-93f1-3792c6bdc968")
private val UUID_CMD  = UUID.fromString("137c4435-8a64-4bcb-93f1-3792c6bdc967")
/**
 * Standard descriptor written to switch notifications on.
 */
private val UUID_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * **DistoX BLE / SAP6** controller (shared GATT service, 17-byte LEG frames decoded by
 * [parseDistoXLeg17]). The name filters tell the two kinds apart when a scan is needed.
 */
object DistoBleController {

    // One notification carries one 17-byte LEG frame; a frame that does not decode is dropped
    // without an ack. The ack ('U' for an even sequence, 'V' for an odd one) is written before the
    // packet is queued. A missing CMD characteristic only skips the writes.
    private val link = GattNotifyLink(
        UUID_SVC, UUID_LEG, UUID_CMD, UUID_CCCD, writeRequired = false, frameLen = 0,
    ) { v -> parseDistoXLeg17(v)?.let { it to it.ackByte() } }

    fun hasBleHardware(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)

    /**
     * Below Android S there is no runtime connect permission, so this is always true there.
     */
    fun hasConnectPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    fun hasScanPermission(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
        } else {
            // Below Android S, BLE scanning is gated by fine location instead of BLUETOOTH_SCAN.
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }

    /** True when the LEG notifications of the GATT session are enabled. */
    fun isGattReady(): Boolean = link.isReady()

    /**
     * Scan/connect and enable LEG notifications — **no** shot trigger, **no** frame capture.
     * [includeNameRegex] and [excludeNameRegex] filter advertised names when a scan is needed.
     */
    suspend fun prepareGattSession(
        context: Context,
        scanTimeoutMs: Long = 12_000L,
        deviceAddress: String? = null,
        includeNameRegex: Regex? = null,
        excludeNameRegex: Regex? = null,
    ): FieldDeviceError? =
        link.prepare(context, scanTimeoutMs, deviceAddress, nameFilter(includeNameRegex, excludeNameRegex))

    /**
     * GATT session + optional shot command ([triggerShot]) + **one** LEG frame.
     */
    suspend fun awaitNextLegPacket(
        context: Context,
        timeoutMs: Long = 14_000L,
        triggerShot: Boolean = true,
        includeNameRegex: Regex? = null,
        deviceAddress: String? = null,
        excludeNameRegex: Regex? = null,
    ): FieldDevicePacketResult =
        link.awaitPacket(
            context, timeoutMs, triggerShot, deviceAddress, nameFilter(includeNameRegex, excludeNameRegex),
        ) { send -> send(TopoDistoCommands.TAKE_SHOT) }

    fun disconnect() = link.disconnect()

    private fun nameFilter(includeNameRegex: Regex?, excludeNameRegex: Regex?): (String?) -> Boolean {
        val profile = FieldDeviceScanProfile(
            serviceUuid = UUID_SVC,
            includeNameRegex = includeNameRegex,
            excludeNameRegex = excludeNameRegex,
        )
        return { name -> FieldDeviceScanProfiles.acceptsAdvertisedName(name, profile) }
    }
}
