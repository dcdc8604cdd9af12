/*
 * Runs a single Cavway BLE link: the device is found by address or by a scan filtered on its
 * service, GATT is connected and RX notifications are enabled through the CCCD. Notification bytes
 * go into a bounded buffer, which is scanned for 64-byte frames starting with 0x01. Each decoded
 * frame is acknowledged on TX and then queued as a leg packet. awaitNextLegPacket drains stale
 * data, makes sure a session is ready, optionally triggers a measurement and then waits on that
 * queue. The session mutex serialises setup and the trigger, and gattWriteLock serialises
 * characteristic writes.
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
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

// ── Cavway UUIDs ───────────────────────────────────────────────────────────────

private val UUID_CAVWAY_SVC = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")

private val UUID_CAVWAY_RX  = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
private val UUID_CAVWAY_TX  = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")

private val UUID_CCCD       = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * Cavway BLE link: notifications arrive on the RX characteristic, commands are written to TX.
 * On each 64-byte packet, writes [CavwayShotParser.ackCommandByte] to TX.
 */
@SuppressLint("MissingPermission")
object CavwayBleController {

    // Unbounded queue of decoded frames; trySend from the GATT callback cannot fail for capacity
    // while the channel is open.
    private val incoming = Channel<DistoXLegPacket>(Channel.UNLIMITED)
    private val sessionMutex = Mutex()
    private val gattWriteLock = Any()
    // Bytes carried over between notifications, because a 64-byte frame may be split across
    // several; guarded by synchronizing on the deque itself.
    private val rxBuffer = ArrayDeque<Byte>(256)
    // Cap on buffered bytes; when it is exceeded, the oldest bytes are dropped until 4096 remain.
    private const val RX_BUFFER_MAX = 4096

    private val gattRef = AtomicReference<BluetoothGatt?>(null)

    private val rxCharRef = AtomicReference<BluetoothGattCharacteristic?>(null)

    private val txCharRef = AtomicReference<BluetoothGattCharacteristic?>(null)

    // True once the RX CCCD write succeeds, or at once when RX has no CCCD.
    private val notifyReady = AtomicReference(false)

    fun hasBleHardware(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)

    fun hasScanPermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    fun hasConnectPermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    private fun bluetoothAdapter(context: Context): BluetoothAdapter? {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return null
        return manager.adapter
    }

    fun isGattReady(): Boolean = gattRef.get() != null && notifyReady.get()

    suspend fun prepareGattSession(
        context: Context,
        scanTimeoutMs: Long = 12_000L,
        deviceAddress: String? = null,
    ): FieldDeviceError? = sessionMutex.withLock {
        withContext(Dispatchers.IO) {
            val app = context.applicationContext
            app.blePreflightError()?.let { err -> return@withContext err }
            val adapter = bluetoothAdapter(app) ?: return@withContext FieldDeviceError.BLUETOOTH_OFF
            // A ready session is returned as is, whatever deviceAddress is passed. Otherwise
            // earlier state and buffered bytes are discarded before connecting.
            if (gattRef.get() != null && notifyReady.get()) return@withContext null
            disconnect()
            synchronized(rxBuffer) { rxBuffer.clear() }
            val device = adapter.resolveBleDevice(deviceAddress) {
                scanFirstCavway(app, adapter, scanTimeoutMs)
            } ?: return@withContext resolveConnectFailure(deviceAddress)
            connectGatt(app, device)
            // Null on readiness; GATT_FAILED and a disconnect when notifications are not enabled
            // within the default ten seconds.
            return@withContext awaitGattNotifyReady({ notifyReady.get() }, ::disconnect)
        }
    }

    suspend fun awaitNextLegPacket(
        context: Context,
        timeoutMs: Long = 14_000L,
        triggerShot: Boolean = true,
        deviceAddress: String? = null,
    ): FieldDevicePacketResult = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        app.blePreflightError()?.let { err ->
            return@withContext FieldDevicePacketResult(null, err)
        }
        val adapter = bluetoothAdapter(app)
            ?: return@withContext FieldDevicePacketResult(null, FieldDeviceError.BLUETOOTH_OFF)

        sessionMutex.withLock {
            // Queued packets and partial frames from before this call are discarded under the
            // mutex, so the result comes from frames that arrive afterwards.
            while (incoming.tryReceive().isSuccess) { /* drain */ }
            synchronized(rxBuffer) { rxBuffer.clear() }
            if (gattRef.get() == null || !notifyReady.get()) {
                disconnect()
                val device = adapter.resolveBleDevice(deviceAddress) {
                    scanFirstCavway(app, adapter, 12_000L)
                } ?: return@withContext FieldDevicePacketResult(
                    null,
                    resolveConnectFailure(deviceAddress),
                )
                connectGatt(app, device)
                val gattError = awaitGattNotifyReady({ notifyReady.get() }, ::disconnect)
                if (gattError != null) return@withContext FieldDevicePacketResult(null, gattError)
            }
            // The trigger runs inside the mutex and sleeps 600 ms on the IO thread, so another
            // caller waits for the whole sequence.
            if (triggerShot) {
                // Cavway laser measure: writes 0x36 then 0x38 to the TX characteristic
                sendLaserMeasureSequence(gattRef.get())
            }
        }

        // timeoutMs bounds only this wait; a frame decoded before the wait starts is already in
        // the channel and is returned at once.
        val shot = withTimeoutOrNull(timeoutMs) { incoming.receive() }
        if (shot != null) FieldDevicePacketResult(shot, null)
        else FieldDevicePacketResult(null, FieldDeviceError.TIMEOUT)
    }

    /**
     * Sends the Cavway laser measure sequence: 0x36, a 600 ms pause, then 0x38.
     * Must be called on a background thread (uses Thread.sleep for inter-byte delay).
     */
    private fun sendLaserMeasureSequence(gatt: BluetoothGatt?) {
        val tx = txCharRef.get() ?: return
        // Needs both a discovered TX characteristic and a handle; if either is missing, the
        // trigger is skipped silently.
        if (gatt == null) return
        @Suppress("DEPRECATION")
        try {
            // The lock is released during the sleep, so acknowledgement writes from the callback
            // can go out between the two command bytes.
            synchronized(gattWriteLock) {
                tx.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                tx.value = byteArrayOf(TopoDistoUartCommands.LASER_ON)
                gatt.writeCharacteristic(tx)
            }
            Thread.sleep(600L)
            synchronized(gattWriteLock) {
                tx.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                tx.value = byteArrayOf(TopoDistoUartCommands.MEASURE)
                gatt.writeCharacteristic(tx)
            }
        } catch (_: Exception) {
        }
    }

    fun disconnect() {
        // Works with nothing connected: every step tolerates null, and errors from close are
        // swallowed.
        synchronized(rxBuffer) { rxBuffer.clear() }
        try {
            gattRef.getAndSet(null)?.close()
        } catch (_: Exception) {
        }
        rxCharRef.set(null)
        txCharRef.set(null)
        notifyReady.set(false)
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                // Service discovery starts as soon as the link connects; every later setup step
                // runs from the callbacks.
                BluetoothProfile.STATE_CONNECTED -> g.discoverServices()
                BluetoothProfile.STATE_DISCONNECTED -> {
                    try { g.close() } catch (_: Exception) { }
                    // A late disconnect from an earlier GATT must not clear the readiness and references
                    // of a newer connection.
                    if (gattRef.get() === g) {
                        notifyReady.set(false)
                        gattRef.set(null); rxCharRef.set(null); txCharRef.set(null)
                    }
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) return
            // A missing service or characteristic returns early with readiness false, so the
            // caller's wait ends in GATT_FAILED.
            val svc = g.getService(UUID_CAVWAY_SVC) ?: return
            val rx = svc.getCharacteristic(UUID_CAVWAY_RX) ?: return
            val tx = svc.getCharacteristic(UUID_CAVWAY_TX) ?: return
            rxCharRef.set(rx); txCharRef.set(tx)
            g.setCharacteristicNotification(rx, true)
            val cccd = rx.getDescriptor(UUID_CCCD)
            if (cccd == null) {
                // No CCCD to write: notifications count as enabled right away
                notifyReady.set(true)
                return
            }
            @Suppress("DEPRECATION")
            cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            @Suppress("DEPRECATION")
            g.writeDescriptor(cccd)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // A failed CCCD write leaves readiness false with no retry.
            if (descriptor.uuid == UUID_CCCD && status == BluetoothGatt.GATT_SUCCESS) notifyReady.set(true)
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            if (characteristic.uuid != UUID_CAVWAY_RX) return
            val data = characteristic.value ?: return
            val packets: List<Pair<ByteArray, DistoXLegPacket>>
            // Appending and frame extraction share one lock with the clears in disconnect and the
            // session methods, so a clear never lands in the middle of a frame scan.
            synchronized(rxBuffer) {
                for (b in data) rxBuffer.addLast(b)
                // Example: 4,000 buffered bytes plus a 200-byte notification make 4,200, so the
                // 104 oldest are removed.
                while (rxBuffer.size > RX_BUFFER_MAX) rxBuffer.removeFirst()
                packets = drainCavwayPacketsLocked()
            }
            for ((raw, packet) in packets) {
                // Each frame is acknowledged with its byte 1 transformed by ackCommandByte, and
                // only then queued. Without a TX characteristic the remaining frames of this
                // notification are not queued.
                val tx = txCharRef.get() ?: return
                synchronized(gattWriteLock) {
                    tx.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    tx.value = byteArrayOf(CavwayShotParser.ackCommandByte(raw[1]))
                    g.writeCharacteristic(tx)
                }
                incoming.trySend(packet)
            }
        }
    }

    // Walks the buffer, resynchronising on the 0x01 start byte. A non-start byte is skipped, and a
    // start byte whose frame fails to parse is dropped alone, so the search resumes at the next
    // byte. A good frame consumes all 64 bytes. The loop stops when fewer than 64 bytes remain,
    // leaving a partial frame for the next notification, or after 10,000 passes. Called only with
    // the rxBuffer lock held.
    private fun drainCavwayPacketsLocked(): List<Pair<ByteArray, DistoXLegPacket>> {
        val out = mutableListOf<Pair<ByteArray, DistoXLegPacket>>()
        var guard = 0
        while (rxBuffer.size >= CavwayShotParser.PACKET_SIZE && guard++ < 10_000) {
            if ((rxBuffer.first().toInt() and 0xFF) != 0x01) {
                rxBuffer.removeFirst()
                continue
            }
            // Copies the frame without removing it, so a failed parse can drop just its first
            // byte.
            val raw = ByteArray(CavwayShotParser.PACKET_SIZE) { rxBuffer[it] }
            val packet = CavwayShotParser.toLegPacket(raw)
            if (packet == null) {
                rxBuffer.removeFirst()
                continue
            }
            repeat(CavwayShotParser.PACKET_SIZE) { rxBuffer.removeFirst() }
            out.add(raw to packet)
        }
        return out
    }

    private fun connectGatt(context: Context, device: BluetoothDevice) {
        notifyReady.set(false)
        // Closes the old handle before storing the new one; RX and TX references are not reset
        // here and are replaced by the next services discovery.
        gattRef.get()?.close()
        gattRef.set(
            device.connectGatt(
                context,
                false,
                gattCallback,
                BluetoothDevice.TRANSPORT_LE,
            )
        )
    }

    private fun scanFirstCavway(
        context: Context,
        adapter: BluetoothAdapter,
        timeoutMs: Long,
    ): BluetoothDevice? {
        val scanner = adapter.bluetoothLeScanner ?: return null
        val found = AtomicReference<BluetoothDevice?>(null)
        val latch = CountDownLatch(1)

        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Only the first result is kept; later callbacks return at once.
                if (found.get() != null) return
                val device = result.device ?: return
                found.set(device)
                latch.countDown()
                try {
                    scanner.stopScan(this)
                } catch (_: Exception) {
                }
            }
        }

        val filter = ScanFilter.Builder()
            .setServiceUuid(android.os.ParcelUuid(UUID_CAVWAY_SVC))
            .build()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        scanner.startScan(listOf(filter), settings, callback)
        // Blocks up to timeoutMs; the explicit stopScan covers the case where nothing was found.
        latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        try {
            scanner.stopScan(callback)
        } catch (_: Exception) {
        }
        return found.get()
    }
}
