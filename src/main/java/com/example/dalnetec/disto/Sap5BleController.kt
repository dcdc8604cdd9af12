package com.example.dalnetec.disto

import android.content.Context

import java.util.UUID

/**
 * This is the same Nordic UART service UUID the scan profiles use. RX and TX are its write and
 * notify characteristics.
 */
private val UUID_SAP5_SVC = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
private val UUID_SAP5_RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
private val UUID_SAP5_TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
/**
 * This is the standard descriptor written to enable TX notifications.
 */
private val UUID_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/** Advertised names starting with Shetland_ or SAP5_. */
val SAP5_NAME_REGEX: Regex = Regex("(?i)^(Shetland_|SAP5_)")

/**
 * **SAP5** controller (Nordic UART service, 8-byte DistoX data packets decoded by
 * [Sap5ShotParser]). Notifications arrive on TX, acks and commands are written to RX.
 */
object Sap5BleController {

    // Each 8-byte data packet is acked (0x55 with the head's 0x80 sequence bit) before it is
    // queued; a byte that does not start a data packet the parser accepts is dropped alone, so the
    // stream resyncs on the next offset.
    private val link = GattNotifyLink(
        UUID_SAP5_SVC, UUID_SAP5_TX, UUID_SAP5_RX, UUID_CCCD, writeRequired = true,
        frameLen = Sap5ShotParser.PACKET_LEN,
    ) { chunk -> Sap5ShotParser.parseDataPacket(chunk)?.let { it to DistoXSppShotParser.ackByte(chunk[0]) } }

    fun hasBleHardware(context: Context): Boolean = DistoBleController.hasBleHardware(context)

    /**
     * Below Android S there is no runtime connect permission, so this is always true there.
     */
    fun hasConnectPermission(context: Context): Boolean = DistoBleController.hasConnectPermission(context)

    fun hasScanPermission(context: Context): Boolean = DistoBleController.hasScanPermission(context)

    /** True when the SAP5 GATT session is connected (notify ready). */
    fun isGattReady(): Boolean = link.isReady()

    /**
     * Scan/connect SAP5 GATT and enable TX notify — **no** laser trigger, **no** frame capture.
     */
    suspend fun prepareGattSession(
        context: Context,
        scanTimeoutMs: Long = 12_000L,
        deviceAddress: String? = null,
    ): FieldDeviceError? = link.prepare(context, scanTimeoutMs, deviceAddress, ::isSap5Name)

    /**
     * GATT session + optional laser trigger ([triggerShot]) + **one** parsed packet.
     */
    suspend fun awaitNextLegPacket(
        context: Context,
        timeoutMs: Long = 14_000L,
        triggerShot: Boolean = true,
        deviceAddress: String? = null,
    ): FieldDevicePacketResult =
        link.awaitPacket(context, timeoutMs, triggerShot, deviceAddress, ::isSap5Name) { send ->
            // Sends LASER_ON, waits 600 ms, then MEASURE.
            send(TopoDistoUartCommands.LASER_ON)
            Thread.sleep(600)
            send(TopoDistoUartCommands.MEASURE)
        }

    fun disconnect() = link.disconnect()

    /** Only a device with a SAP5 name is kept from a scan. */
    private fun isSap5Name(name: String?): Boolean = name != null && SAP5_NAME_REGEX.containsMatchIn(name)
}
