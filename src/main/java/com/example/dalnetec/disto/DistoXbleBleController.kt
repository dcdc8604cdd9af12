/*
 * Keeps one BLE GATT session to a DistoXBLE device and turns its notifications into
 * DistoXLegPacket values. prepareGattSession and awaitNextLegPacket share sessionMutex. When no
 * ready session exists, each disconnects, finds the device by address or by scan, connects and
 * waits until notifications are enabled. The GATT callback appends notified bytes to rxBuffer,
 * cuts 17-byte frames from it, writes an ack for each and queues the packet in incoming.
 * awaitNextLegPacket flushes that queue, optionally writes the laser commands, then waits for one
 * packet. gattRef, the characteristic refs and notifyReady are shared between the callback thread
 * and the coroutines.
 */
package com.example.dalnetec.disto

import java.util.UUID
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
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// ──────────────────────────────────────────────────────────────────────────────
// GATT UUIDs — DistoXBLE UART service
// ──────────────────────────────────────────────────────────────────────────────

internal val UUID_XBLE_SVC: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
/**
 * RX is the characteristic subscribed to for notifications and TX the one acks and laser commands
 * are written to; discovery stops unless both are found under UUID_XBLE_SVC.
 */
internal val UUID_XBLE_RX: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
internal val UUID_XBLE_TX: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
private val UUID_CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * DistoXBLE advertising name pattern (case-insensitive).
 */
internal val DISTOXBLE_NAME: Regex = Regex("(?i)DistoXBLE")

/**
 * **DistoX BLE** controller (XBLE GATT service, 17-byte measure frames).
 */
@SuppressLint("MissingPermission")
object DistoXbleBleController {
    // Cap on buffered notification bytes; past it the oldest bytes are dropped, so a stream with
    // no valid frame cannot grow rxBuffer without bound.
    private const val RX_BUFFER_MAX = 4096

    // Unbounded, so trySend from the callback thread does not fail for lack of room; packets
    // arriving while nobody waits stay queued until the next awaitNextLegPacket flushes them.
    private val incoming = Channel<DistoXLegPacket>(Channel.UNLIMITED)
    private val sessionMutex = Mutex()
    // Current connection; disconnect swaps it out and the disconnect callback compares against it,
    // so a stale GATT cannot clear a newer session's state.
    private val gattRef = AtomicReference<BluetoothGatt?>(null)
    private val rxCharRef = AtomicReference<BluetoothGattCharacteristic?>(null)
    private val txCharRef = AtomicReference<BluetoothGattCharacteristic?>(null)
    // Set only after the notification descriptor write succeeds, or right after discovery when RX
    // has no such descriptor; isGattReady needs it together with a non-null gattRef.
    private val notifyReady = AtomicReference(false)
    // Guarded by its own monitor: the callback appends and drains it while prepare, await and
    // disconnect clear it from other threads.
    private val rxBuffer = ArrayDeque<Byte>(512)
    // Serialises setting tx.value and calling writeCharacteristic, because the characteristic
    // object is shared by ack writes on the callback thread and by sendLaserMeasureSequence;
    // without it one write could carry the other's value.
    private val gattWriteLock = Any()

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                // Being connected is not readiness; service discovery must run first to find the
                // characteristics and enable notifications.
                BluetoothProfile.STATE_CONNECTED -> gatt.discoverServices()
                BluetoothProfile.STATE_DISCONNECTED -> {
                    try {
                        gatt.close()
                    } catch (_: Exception) {
                    }
                    // A late disconnect from an older GATT must not wipe the readiness and refs of a
                    // newer session, so they are cleared only when this callback's gatt is still the
                    // current one.
                    if (gattRef.get() === gatt) {
                        notifyReady.set(false)
                        gattRef.set(null)
                        rxCharRef.set(null)
                        txCharRef.set(null)
                    }
                }
            }
        }

        @Suppress("DEPRECATION")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // On failure or a missing service or characteristic the handler returns with
            // notifyReady still false, so the session never reports ready.
            if (status != BluetoothGatt.GATT_SUCCESS) return
            val svc = gatt.getService(UUID_XBLE_SVC) ?: return
            val rx = svc.getCharacteristic(UUID_XBLE_RX) ?: return
            val tx = svc.getCharacteristic(UUID_XBLE_TX) ?: return
            rxCharRef.set(rx)
            txCharRef.set(tx)
            // Enabling locally is paired with writing ENABLE_NOTIFICATION_VALUE to the CCCD, and
            // readiness then waits for onDescriptorWrite to confirm that write.
            gatt.setCharacteristicNotification(rx, true)
            val cccd = rx.getDescriptor(UUID_CCCD)
            if (cccd != null) {
                cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(cccd)
            } else {
                notifyReady.set(true)
            }
        }

        @Suppress("DEPRECATION")
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Only a successful CCCD write marks readiness; a failed one leaves notifyReady false.
            if (descriptor.uuid == UUID_CCCD && status == BluetoothGatt.GATT_SUCCESS) {
                notifyReady.set(true)
            }
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            if (characteristic.uuid != UUID_XBLE_RX) return
            val v = characteristic.value ?: return
            val frames =
                synchronized(rxBuffer) {
                    for (b in v) {
                        rxBuffer.addLast(b)
                    }
                    while (rxBuffer.size > RX_BUFFER_MAX) {
                        rxBuffer.removeFirst()
                    }
                    drainXbleFramesLocked()
                }
            // Each frame is acked before its packet is queued; when txCharRef is null the parsed
            // frames are neither acked nor queued.
            val tx = txCharRef.get()
            if (tx != null) {
                for ((pkt, ack) in frames) {
                    synchronized(gattWriteLock) {
                        tx.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        // The ack comes from tryParseMeasureFrame: 0x55 combined with the sequence
                        // bit of the sub-packet head.
                        tx.value = byteArrayOf(ack)
                        gatt.writeCharacteristic(tx)
                    }
                    incoming.trySend(pkt)
                }
            }
        }
    }

    fun hasBleHardware(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)

    // Before Android 12 there is no runtime connect permission, so it counts as granted.
    fun hasConnectPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    // Android 12 and later need BLUETOOTH_SCAN; older versions gate BLE scanning behind fine
    // location.
    fun hasScanPermission(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
        } else {
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }

    private fun bluetoothAdapter(context: Context): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /** True when XBLE GATT measure session is connected (notify ready). */
    fun isGattReady(): Boolean = gattRef.get() != null && notifyReady.get()

    /**
     * Scan/connect XBLE GATT and enable RX notify — **no** laser trigger, **no** frame capture.
     */
    suspend fun prepareGattSession(
        context: Context,
        scanTimeoutMs: Long = 12_000,
        deviceAddress: String? = null,
    ): FieldDeviceError? =
        sessionMutex.withLock {
            withContext(Dispatchers.IO) {
                val app = context.applicationContext
                app.blePreflightError()?.let { return@withContext it }
                val adapter =
                    bluetoothAdapter(app) ?: return@withContext FieldDeviceError.BLUETOOTH_OFF

                // An already ready session is reused as is, so repeated calls do not reconnect.
                if (gattRef.get() != null && notifyReady.get()) {
                    return@withContext null
                }
                // Any half-open session is torn down and leftover bytes are dropped, so a new
                // connection starts from an empty buffer.
                disconnect()
                synchronized(rxBuffer) { rxBuffer.clear() }

                // resolveBleDevice receives the scan as a lambda; if no device comes back, the
                // error is taken from resolveConnectFailure for the requested address.
                val device = adapter.resolveBleDevice(deviceAddress) {
                    scanFirstDistoXble(app, adapter, scanTimeoutMs)
                } ?: return@withContext resolveConnectFailure(deviceAddress)

                connectGatt(app, device)
                // awaitGattNotifyReady receives the readiness check and disconnect as lambdas;
                // whatever it returns becomes this function's result.
                awaitGattNotifyReady(
                    notifyReady = { notifyReady.get() },
                    disconnect = { disconnect() },
                )
            }
        }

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
        withContext(Dispatchers.IO) {
            val app = context.applicationContext
            app.blePreflightError()?.let { return@withContext FieldDevicePacketResult(error = it) }
            val adapter =
                bluetoothAdapter(app)
                    ?: return@withContext FieldDevicePacketResult(error = FieldDeviceError.BLUETOOTH_OFF)

            // The lock covers flushing, reconnecting and triggering, but not the wait for a packet
            // below, so a long wait does not block prepareGattSession.
            sessionMutex.withLock {
                // Dropping queued packets and buffered bytes first means the packet received below
                // arrived after the flush rather than being left over from an earlier shot.
                while (incoming.tryReceive().isSuccess) {
                    // clear stale queue
                }
                synchronized(rxBuffer) { rxBuffer.clear() }

                if (gattRef.get() == null || !notifyReady.get()) {
                    disconnect()
                    val device = adapter.resolveBleDevice(deviceAddress) {
                        scanFirstDistoXble(app, adapter, 12_000)
                    } ?: return@withContext FieldDevicePacketResult(
                        error = resolveConnectFailure(deviceAddress),
                    )
                    connectGatt(app, device)
                    awaitGattNotifyReady(
                        notifyReady = { notifyReady.get() },
                        disconnect = { disconnect() },
                    )?.let { return@withContext FieldDevicePacketResult(error = it) }
                }

                // Without triggerShot no command is written, and the call just waits for the next
                // packet the device sends.
                if (triggerShot) {
                    sendLaserMeasureSequence(gattRef.get())
                }
            }

            // One packet per call; on timeout TIMEOUT is returned and the session stays open.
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
            // getAndSet lets only one caller close a given GATT; the later STATE_DISCONNECTED
            // callback then sees gattRef no longer matching and leaves state alone.
            gattRef.getAndSet(null)?.close()
        } catch (_: Exception) {
        }
        rxCharRef.set(null)
        txCharRef.set(null)
        notifyReady.set(false)
    }

    private fun drainXbleFramesLocked(): MutableList<Pair<DistoXLegPacket, Byte>> {
        val results = mutableListOf<Pair<DistoXLegPacket, Byte>>()
        var guard = 0
        // Runs only while a whole frame is buffered; guard caps a single drain at 10,000
        // iterations.
        while (rxBuffer.size >= DistoXbleShotParser.FRAME_LEN && guard++ < 10_000) {
            val b0 = rxBuffer.first().toInt() and 0xFF
            // Bytes that cannot start a frame are skipped one at a time to regain frame alignment.
            if (b0 != 0x01 && b0 != 0x02) {
                rxBuffer.removeFirst()
                continue
            }
            val chunk = ByteArray(DistoXbleShotParser.FRAME_LEN)
            for (i in 0 until DistoXbleShotParser.FRAME_LEN) {
                chunk[i] = rxBuffer[i]
            }
            val parsed = DistoXbleShotParser.tryParseMeasureFrame(chunk)
            // A head that fails to parse may be a data byte that looks like a head, so only that
            // byte is dropped and the search resumes one position later.
            if (parsed == null) {
                rxBuffer.removeFirst()
                continue
            }
            // Only a good frame consumes all 17 bytes; a partial frame at the end stays buffered
            // for the next notification.
            repeat(DistoXbleShotParser.FRAME_LEN) { rxBuffer.removeFirst() }
            results.add(parsed)
        }
        return results
    }

    private fun sendLaserMeasureSequence(gatt: BluetoothGatt?) {
        val tx = txCharRef.get() ?: return
        val g = gatt ?: return
        try {
            synchronized(gattWriteLock) {
                tx.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                tx.value = byteArrayOf(TopoDistoUartCommands.LASER_ON)
                g.writeCharacteristic(tx)
            }
            // Blocks the IO thread between LASER_ON and MEASURE; each write takes the lock
            // separately, so ack writes can run during the pause.
            Thread.sleep(600)
            synchronized(gattWriteLock) {
                tx.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                tx.value = byteArrayOf(TopoDistoUartCommands.MEASURE)
                g.writeCharacteristic(tx)
            }
        } catch (_: Exception) {
        }
    }

    private fun connectGatt(context: Context, device: BluetoothDevice) {
        notifyReady.set(false)
        // Closing any previous GATT first keeps a single connection; autoConnect false makes
        // connectGatt attempt a direct connection.
        gattRef.get()?.close()
        gattRef.set(device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE))
    }

    private fun scanFirstDistoXble(
        @Suppress("UNUSED_PARAMETER") context: Context,
        adapter: BluetoothAdapter,
        timeoutMs: Long,
    ): BluetoothDevice? {
        val scanner = adapter.bluetoothLeScanner ?: return null
        val found = AtomicReference<BluetoothDevice?>(null)
        val latch = CountDownLatch(1)
        val cb =
            object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    // Results after the first match are ignored; the latch lets the caller return
                    // as soon as one is found.
                    if (found.get() != null) return
                    val d = result.device ?: return
                    val name =
                        try {
                            d.name ?: result.scanRecord?.deviceName
                        } catch (_: SecurityException) {
                            result.scanRecord?.deviceName
                        }
                    if (name == null || !DISTOXBLE_NAME.containsMatchIn(name)) return
                    found.set(d)
                    latch.countDown()
                    try {
                        scanner.stopScan(this)
                    } catch (_: Exception) {
                    }
                }
            }
        // Scanning is limited to devices advertising the XBLE service, and the name check above
        // narrows it further.
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(UUID_XBLE_SVC)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(listOf(filter), settings, cb)
        // Waits at most timeoutMs; on timeout found is still null and null is returned.
        latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        try {
            // The scan is stopped here as well, since the callback stops it only on a match.
            scanner.stopScan(cb)
        } catch (_: Exception) {
        }
        return found.get()
    }
}
