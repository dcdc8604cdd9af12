package com.example.dalnetec.disto

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid

import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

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
@SuppressLint("MissingPermission")
object Sap5BleController {
    private const val RX_BUFFER_MAX = 4096

    private val incoming = Channel<DistoXLegPacket>(Channel.UNLIMITED)
    private val sessionMutex = Mutex()
    private val gattRef = AtomicReference<BluetoothGatt?>(null)
    private val notifyCharRef = AtomicReference<BluetoothGattCharacteristic?>(null)
    private val writeCharRef = AtomicReference<BluetoothGattCharacteristic?>(null)
    private val notifyReady = AtomicReference(false)
    private val rxBuffer = ArrayDeque<Byte>(256)
    private val gattWriteLock = Any()

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> gatt.discoverServices()
                BluetoothProfile.STATE_DISCONNECTED -> {
                    notifyReady.set(false)
                    try {
                        gatt.close()
                    } catch (_: Exception) {
                    }
                    // Only the current GATT clears the refs, so a late disconnect of an older
                    // session leaves a newer one alone.
                    if (gattRef.get() === gatt) {
                        gattRef.set(null)
                        notifyCharRef.set(null)
                        writeCharRef.set(null)
                    }
                }
            }
        }

        @Suppress("DEPRECATION")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) return
            val svc = gatt.getService(UUID_SAP5_SVC) ?: return
            val tx = svc.getCharacteristic(UUID_SAP5_TX) ?: return
            val rx = svc.getCharacteristic(UUID_SAP5_RX) ?: return
            notifyCharRef.set(tx)
            writeCharRef.set(rx)
            gatt.setCharacteristicNotification(tx, true)
            val cccd = tx.getDescriptor(UUID_CCCD)
            // Without a CCCD, notifications count as ready at once; otherwise readiness waits
            // for onDescriptorWrite.
            if (cccd != null) {
                cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(cccd)
            } else {
                notifyReady.set(true)
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (descriptor.uuid == UUID_CCCD && status == BluetoothGatt.GATT_SUCCESS) {
                notifyReady.set(true)
            }
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            if (characteristic.uuid != UUID_SAP5_TX) return
            val v = characteristic.value ?: return
            val packets =
                synchronized(rxBuffer) {
                    for (b in v) {
                        rxBuffer.addLast(b)
                    }
                    // Past 4096 bytes the oldest bytes are dropped.
                    while (rxBuffer.size > RX_BUFFER_MAX) {
                        rxBuffer.removeFirst()
                    }
                    drainSap5PacketsLocked()
                }
            // Each packet is acked (0x55 with the head's 0x80 sequence bit) before it is queued;
            // the GATT writes run outside the rxBuffer lock.
            for ((head, pkt) in packets) {
                writeCommand(gatt, DistoXSppShotParser.ackByte(head))
                incoming.trySend(pkt)
            }
        }
    }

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

    private fun bluetoothAdapter(context: Context): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /** True when the SAP5 GATT session is connected (notify ready). */
    fun isGattReady(): Boolean = gattRef.get() != null && notifyReady.get()

    /**
     * Scan/connect SAP5 GATT and enable TX notify — **no** laser trigger, **no** frame capture.
     */
    suspend fun prepareGattSession(
        context: Context,
        scanTimeoutMs: Long = 12_000L,
        deviceAddress: String? = null,
    ): FieldDeviceError? =
        sessionMutex.withLock {
            withContext(Dispatchers.IO) {
                val app = context.applicationContext
                app.blePreflightError()?.let { return@withContext it }
                val adapter =
                    bluetoothAdapter(app) ?: return@withContext FieldDeviceError.BLUETOOTH_OFF

                // A ready session is reused as is; anything half-open and stale bytes are dropped
                // first.
                if (gattRef.get() != null && notifyReady.get()) {
                    return@withContext null
                }
                disconnect()

                val device = adapter.resolveBleDevice(deviceAddress) {
                    scanFirstSap5(adapter, scanTimeoutMs)
                } ?: return@withContext resolveConnectFailure(deviceAddress)

                connectGatt(app, device)
                awaitGattNotifyReady({ notifyReady.get() }, { disconnect() })
            }
        }

    /**
     * GATT session + optional laser trigger ([triggerShot]) + **one** parsed packet.
     */
    suspend fun awaitNextLegPacket(
        context: Context,
        timeoutMs: Long = 14_000L,
        triggerShot: Boolean = true,
        deviceAddress: String? = null,
    ): FieldDevicePacketResult =
        withContext(Dispatchers.IO) {
            val app = context.applicationContext
            app.blePreflightError()?.let { return@withContext FieldDevicePacketResult(error = it) }
            val adapter =
                bluetoothAdapter(app)
                    ?: return@withContext FieldDevicePacketResult(error = FieldDeviceError.BLUETOOTH_OFF)

            sessionMutex.withLock {
                // Packets and bytes received before this call are discarded.
                while (incoming.tryReceive().isSuccess) {
                    // clear stale queue
                }
                synchronized(rxBuffer) { rxBuffer.clear() }

                if (gattRef.get() == null || !notifyReady.get()) {
                    disconnect()
                    val device = adapter.resolveBleDevice(deviceAddress) {
                        scanFirstSap5(adapter, 12_000L)
                    } ?: return@withContext FieldDevicePacketResult(
                        error = resolveConnectFailure(deviceAddress),
                    )
                    connectGatt(app, device)
                    awaitGattNotifyReady({ notifyReady.get() }, { disconnect() })
                        ?.let { return@withContext FieldDevicePacketResult(error = it) }
                }

                if (triggerShot) {
                    gattRef.get()?.let { g -> sendLaserMeasureSequence(g) }
                }
            }

            // The wait runs after sessionMutex is released.
            val pkt = withTimeoutOrNull(timeoutMs) { incoming.receive() }
            if (pkt != null) {
                FieldDevicePacketResult(packet = pkt)
            } else {
                FieldDevicePacketResult(error = FieldDeviceError.TIMEOUT)
            }
        }

    fun disconnect() {
        synchronized(rxBuffer) { rxBuffer.clear() }
        try {
            gattRef.getAndSet(null)?.close()
        } catch (_: Exception) {
        }
        notifyCharRef.set(null)
        writeCharRef.set(null)
        notifyReady.set(false)
    }

    /**
     * Must run while holding the rxBuffer lock. A byte that does not start a data packet the
     * parser accepts is dropped alone, so the stream resyncs on the next offset.
     */
    private fun drainSap5PacketsLocked(): List<Pair<Byte, DistoXLegPacket>> {
        val results = mutableListOf<Pair<Byte, DistoXLegPacket>>()
        var guard = 0
        while (rxBuffer.size >= Sap5ShotParser.PACKET_LEN && guard++ < 10_000) {
            val chunk = ByteArray(Sap5ShotParser.PACKET_LEN) { rxBuffer[it] }
            val parsed = Sap5ShotParser.parseDataPacket(chunk)
            if (parsed == null) {
                rxBuffer.removeFirst()
                continue
            }
            repeat(Sap5ShotParser.PACKET_LEN) { rxBuffer.removeFirst() }
            results.add(chunk[0] to parsed)
        }
        return results
    }

    /** Sends LASER_ON, waits 600 ms, then MEASURE. */
    private fun sendLaserMeasureSequence(gatt: BluetoothGatt) {
        try {
            writeCommand(gatt, TopoDistoUartCommands.LASER_ON)
            Thread.sleep(600)
            writeCommand(gatt, TopoDistoUartCommands.MEASURE)
        } catch (_: Exception) {
        }
    }

    @Suppress("DEPRECATION")
    private fun writeCommand(gatt: BluetoothGatt, command: Byte) {
        val rx = writeCharRef.get() ?: return
        // The RX characteristic's value is shared by acks and commands, so set and write stay
        // paired under the lock.
        synchronized(gattWriteLock) {
            rx.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            rx.value = byteArrayOf(command)
            try {
                gatt.writeCharacteristic(rx)
            } catch (_: Exception) {
            }
        }
    }

    private fun connectGatt(context: Context, device: BluetoothDevice) {
        notifyReady.set(false)
        gattRef.get()?.close()
        gattRef.set(device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE))
    }

    private fun scanFirstSap5(adapter: BluetoothAdapter, timeoutMs: Long): BluetoothDevice? {
        val scanner = adapter.bluetoothLeScanner ?: return null
        val found = AtomicReference<BluetoothDevice?>(null)
        val latch = CountDownLatch(1)
        val cb =
            object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    // Only the first device with a SAP5 name is kept.
                    if (found.get() != null) return
                    val d = result.device ?: return
                    val name =
                        try {
                            d.name ?: result.scanRecord?.deviceName
                        } catch (_: SecurityException) {
                            result.scanRecord?.deviceName
                        }
                    if (name == null || !SAP5_NAME_REGEX.containsMatchIn(name)) return
                    found.set(d)
                    latch.countDown()
                    try {
                        scanner.stopScan(this)
                    } catch (_: Exception) {
                    }
                }
            }
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(UUID_SAP5_SVC)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(listOf(filter), settings, cb)
        latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        try {
            scanner.stopScan(cb)
        } catch (_: Exception) {
        }
        return found.get()
    }
}
