package com.example.dalnetec.disto

import java.util.UUID
import android.content.Context

// ──────────────────────────────────────────────────────────────────────────────
// UUIDs GATT — service UART DistoXBLE
// ──────────────────────────────────────────────────────────────────────────────

internal val UUID_XBLE_SVC: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
/**
 * These are named from the phone's side. RX is the characteristic the device notifies on and TX is
 * the one written to.
 */
internal val UUID_XBLE_RX: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
internal val UUID_XBLE_TX: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
/**
 * Standard descriptor 0x2902. Writing it enables notifications.
 */
private val UUID_CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * Motif du nom d’advertising DistoXBLE (insensible à la casse).
 */
internal val DISTOXBLE_NAME: Regex = Regex("(?i)DistoXBLE")

/**
 * **DistoX BLE** controller (XBLE GATT service, 17-byte measure frames).
 */
object DistoXbleBleController {

    // Frames are 17 bytes starting with 0x01 or 0x02 (DistoXbleShotParser). Each parsed frame
    // comes with the ack byte to send back, which is written before its packet is queued.
    private val link = GattNotifyLink(
        UUID_XBLE_SVC, UUID_XBLE_RX, UUID_XBLE_TX, UUID_CCCD, writeRequired = true,
        frameLen = DistoXbleShotParser.FRAME_LEN, decode = DistoXbleShotParser::tryParseMeasureFrame,
    )

    fun hasBleHardware(context: Context): Boolean = DistoBleController.hasBleHardware(context)

    /**
     * Below Android S there is no runtime connect permission, so this is always true there.
     */
    fun hasConnectPermission(context: Context): Boolean = DistoBleController.hasConnectPermission(context)

    fun hasScanPermission(context: Context): Boolean = DistoBleController.hasScanPermission(context)

    /** True when XBLE GATT measure session is connected (notify ready). */
    fun isGattReady(): Boolean = link.isReady()

    /**
     * Scan/connect XBLE GATT and enable RX notify — **no** laser trigger, **no** frame capture.
     */
    suspend fun prepareGattSession(
        context: Context,
        scanTimeoutMs: Long = 12_000,
        deviceAddress: String? = null,
    ): FieldDeviceError? = link.prepare(context, scanTimeoutMs, deviceAddress, ::isDistoXbleName)

    /**
     * GATT session + optional laser trigger ([triggerShot]) + **one** parsed frame.
     * [deviceAddress]: optional address of the device to use.
     */
    suspend fun awaitNextLegPacket(
        context: Context,
        timeoutMs: Long = 14_000,
        triggerShot: Boolean = true,
        deviceAddress: String? = null,
    ): FieldDevicePacketResult =
        link.awaitPacket(context, timeoutMs, triggerShot, deviceAddress, ::isDistoXbleName) { send ->
            // Sends '6', waits 600 ms, then sends '8'. Both writes share the write lock with the
            // acks.
            send('6'.code.toByte())
            Thread.sleep(600)
            send('8'.code.toByte())
        }

    fun disconnect() = link.disconnect()

    /** The scan filter already requires the XBLE service UUID. The name must also match DISTOXBLE_NAME. */
    private fun isDistoXbleName(name: String?): Boolean = name != null && DISTOXBLE_NAME.containsMatchIn(name)
}
