/*
 * Drives one BRIC4/BRIC5 link at a time through a singleton. A caller finds the device by address
 * or by a scan filtered on the measurement service and connects GATT. The callback then enables
 * notifications one characteristic after another, marks the session ready and sends the shot
 * command. Meta notifications update a stored roll, and each decoded primary notification becomes
 * a leg packet, carrying that roll, in an unbounded channel that awaitNextLegPacket reads. A mutex
 * serialises session setup, while atomic references and two locks keep the callback thread and
 * callers in step.
 */
package com.example.dalnetec.disto

import java.util.UUID
import android.Manifest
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
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// ── BRIC4/BRIC5 UUIDs ─────────────────────────────────────────────────────────

// Measurement service
private val UUID_MEAS_SVC  = UUID.fromString("000058d0-0000-1000-8000-00805f9b34fb")
private val UUID_MEAS_PRIM = UUID.fromString("000058d1-0000-1000-8000-00805f9b34fb")
private val UUID_MEAS_META = UUID.fromString("000058d2-0000-1000-8000-00805f9b34fb")

// Control service
private val UUID_CTRL_SVC  = UUID.fromString("000058e0-0000-1000-8000-00805f9b34fb")
private val UUID_CTRL_CHRT = UUID.fromString("000058e1-0000-1000-8000-00805f9b34fb")

private val UUID_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

private val COMMAND_SHOT_PAYLOAD: ByteArray = byteArrayOf(0x73, 0x68, 0x6F, 0x74) // "shot"

/**
 * BLE central: scan filtered on the **Measurements** service, then GATT +
 * CCCD + an optional **shot command** written to the control characteristic.
 *
 * Measurements: meta characteristic (roll) + primary characteristic — LEG packets.
 */
object BricBleController {

    // Roll from the most recent meta notification; it stays 0.0 until one arrives and is copied
    // into every primary packet that follows.
    private var lastRollDeg = 0.0

    // Current GATT handle; the disconnect callback compares against it by identity, and
    // disconnect() swaps it to null before closing.
    private val gattRef = AtomicReference<BluetoothGatt?>(null)
    private val cmdCharRef = AtomicReference<BluetoothGattCharacteristic?>(null)

    // Unbounded, so trySend from the GATT callback never fails for capacity; awaitNextLegPacket
    // empties it before each wait so only later packets are returned.
    private val incoming = Channel<DistoXLegPacket>(Channel.UNLIMITED)
    private val sessionMutex = Mutex()
    private val cccdQueueLock = Any()
    private val gattWriteLock = Any()
    // Characteristics still waiting for their CCCD write. Only one descriptor write is in flight
    // at a time, and the next one starts from onDescriptorWrite; guarded by cccdQueueLock.
    private val cccdQueue = ArrayDeque<BluetoothGattCharacteristic>()

    // Set true only after every queued CCCD write has completed, and reset by a failed write, by
    // disconnect or by a new connection.
    private val notifyReady = AtomicReference<Boolean>(false)

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                try {
                    gatt.close()
                } catch (_: Exception) {
                }
                // The identity check stops a late disconnect from an old GATT from clearing a
                // newer session's readiness and references.
                if (gattRef.get() === gatt) {
                    notifyReady.set(false)
                    gattRef.set(null)
                    cmdCharRef.set(null)
                }
            }
        }

        @Suppress("DEPRECATION")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) return
            // Without the measurement service the session never becomes ready, and the caller's
            // wait ends in GATT_FAILED.
            val meas = gatt.getService(UUID_MEAS_SVC) ?: return
            cmdCharRef.set(resolveCtrlWriteCharacteristic(gatt))

            val emptyQueue = synchronized(cccdQueueLock) {
                cccdQueue.clear()
                // Meta is queued before primary, and a characteristic the device lacks is skipped.
                listOf(UUID_MEAS_META, UUID_MEAS_PRIM).forEach { u ->
                    val ch = meas.getCharacteristic(u) ?: return@forEach
                    cccdQueue.addLast(ch)
                }
                cccdQueue.isEmpty()
            }
            // If neither characteristic exists nothing sets readiness, so the caller's wait ends
            // in GATT_FAILED.
            if (emptyQueue) return
            startNextCccdWrite(gatt)
        }

        override fun onDescriptorWrite(
            gatt: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int,
        ) {
            if (descriptor.uuid != UUID_CCCD) return
            // A failed CCCD write stops the chain; the rest of the queue stays unsent until the
            // next services discovery or disconnect.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                notifyReady.set(false)
                return
            }
            startNextCccdWrite(gatt)
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            when (characteristic.uuid) {
                UUID_MEAS_META -> {
                    val v = characteristic.value ?: return
                    // Roll is a little-endian float at byte 8, so at least 12 bytes are needed;
                    // shorter values keep the previous roll.
                    if (v.size >= 12) {
                        lastRollDeg = readFloatLe(v, 8).toDouble()
                    }
                }
                UUID_MEAS_PRIM -> {
                    val v = characteristic.value ?: return
                    // Distance, azimuth and inclination are little-endian floats at offsets 8, 12
                    // and 16, so frames under 20 bytes and any NaN field are dropped without
                    // queuing.
                    if (v.size < 20) return
                    val distance = readFloatLe(v, 8)
                    val az = readFloatLe(v, 12)
                    val inc = readFloatLe(v, 16)
                    if (distance.isNaN() || az.isNaN() || inc.isNaN()) return
                    // The sequence field is fixed at 0, and the roll is whatever meta last
                    // delivered, so a frame arriving before any meta notification carries roll
                    // 0.0.
                    incoming.trySend(
                        DistoXLegPacket(
                            0,
                            az.toDouble(),
                            inc.toDouble(),
                            lastRollDeg,
                            distance.toDouble(),
                        ),
                    )
                }
                else -> Unit
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun startNextCccdWrite(gatt: BluetoothGatt) {
        // The pop happens under the lock because disconnect() and onServicesDiscovered clear the
        // queue from other threads.
        val ch = synchronized(cccdQueueLock) {
            if (cccdQueue.isEmpty()) null else cccdQueue.removeFirst()
        }
        // An empty queue means every requested CCCD write succeeded. Readiness is published before
        // the shot command is written, so a waiting caller proceeds even if that write fails.
        if (ch == null) {
            notifyReady.set(true)
            trySendBricMeasureCommand(gatt)
            return
        }
        gatt.setCharacteristicNotification(ch, true)
        // A characteristic without a CCCD descriptor halts the chain with readiness false.
        val desc = ch.getDescriptor(UUID_CCCD) ?: run {
            notifyReady.set(false)
            return
        }
        desc.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        // When writeDescriptor returns false no onDescriptorWrite follows, so the chain stops here
        // with readiness false.
        if (!gatt.writeDescriptor(desc)) {
            notifyReady.set(false)
        }
    }

    private fun resolveCtrlWriteCharacteristic(gatt: BluetoothGatt): BluetoothGattCharacteristic? {
        val svc = gatt.getService(UUID_CTRL_SVC) ?: return null
        // Returns the control characteristic only when it allows a write with or without response;
        // otherwise no shot command is ever sent.
        svc.getCharacteristic(UUID_CTRL_CHRT)?.takeIf { isWritable(it) }?.let { return it }
        return null
    }

    private fun isWritable(c: BluetoothGattCharacteristic): Boolean {
        val p = c.properties
        return (p and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ||
            (p and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
    }

    @Suppress("DEPRECATION")
    private fun trySendBricMeasureCommand(gatt: BluetoothGatt) {
        val ch = cmdCharRef.get() ?: return
        synchronized(gattWriteLock) {
            // Prefers write-without-response when offered, else an acknowledged write. The lock
            // keeps another writer from changing writeType or value between setting them and
            // writing.
            ch.writeType = if ((ch.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            } else {
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            }
            ch.value = COMMAND_SHOT_PAYLOAD
            try {
                gatt.writeCharacteristic(ch)
            } catch (_: Exception) {
            }
        }
    }

    fun hasBleHardware(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)

    // Before Android 12 connecting needs no runtime permission, while hasScanPermission checks
    // fine location there instead.
    fun hasConnectPermission(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }

    /** BLE scan permission for the running Android version. */
    fun hasScanPermission(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
        } else {
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }

    private fun bluetoothAdapter(context: Context): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /** GATT connected and ready for notifications. */
    fun isGattReady(): Boolean = gattRef.get() != null && notifyReady.get()

    /**
     * BLE connection + GATT ready (without reading a packet) — an error is returned on failure.
     * With [deviceAddress], connects directly to the saved address.
     */
    suspend fun prepareGattSession(
        context: Context,
        scanTimeoutMs: Long = 12_000L,
        deviceAddress: String? = null,
    ): FieldDeviceError? =
        sessionMutex.withLock {
            withContext(Dispatchers.IO) {
                val app = context.applicationContext
                val preflightErr = app.blePreflightError()
                if (preflightErr != null) return@withContext preflightErr

                val adapter = bluetoothAdapter(app) ?: return@withContext FieldDeviceError.BLUETOOTH_OFF

                // A ready session is returned as is, whatever deviceAddress is passed.
                if (gattRef.get() != null && notifyReady.get()) {
                    return@withContext null
                }
                // Clears any half-built session so its state cannot mix with the new connection.
                disconnect()

                val device = adapter.resolveBleDevice(deviceAddress) {
                    scanFirstBric(app, adapter, scanTimeoutMs)
                } ?: return@withContext resolveConnectFailure(deviceAddress)

                connectGatt(app, device)
                // The wait's result is the method's result: null once notifications are enabled,
                // or GATT_FAILED after up to ten seconds with the link torn down.
                awaitGattNotifyReady({ notifyReady.get() }, { disconnect() })
            }
        }

    /**
     * Empties the internal queue, makes sure a GATT session is ready (scan or [deviceAddress]),
     * then waits for the first LEG packet ([incoming]).
     *
     * @param triggerShot if true, sends the shot command to the control characteristic.
     * @param deviceAddress saved MAC address; [null] → scan of the Measurements service.
     * @return packet or an explicit [FieldDevicePacketResult.error] (BT off, no sensor, timeout…).
     */
    suspend fun awaitNextLegPacket(
        context: Context,
        timeoutMs: Long = 14_000L,
        triggerShot: Boolean = true,
        deviceAddress: String? = null,
    ): FieldDevicePacketResult =
        withContext(Dispatchers.IO) {
            val app = context.applicationContext
            // Preflight runs before the mutex, so a missing permission or a disabled adapter fails
            // without waiting for another caller's session setup.
            app.blePreflightError()?.let { return@withContext FieldDevicePacketResult(error = it) }

            val adapter = bluetoothAdapter(app)
                ?: return@withContext FieldDevicePacketResult(error = FieldDeviceError.BLUETOOTH_OFF)

            sessionMutex.withLock {
                // Discards packets received before this call.
                while (incoming.tryReceive().isSuccess) { /* empty */ }

                // Connects only when no ready session exists, with a fixed 12 s scan timeout
                // rather than the caller's timeoutMs.
                if (gattRef.get() == null || !notifyReady.get()) {
                    disconnect()
                    val device = adapter.resolveBleDevice(deviceAddress) {
                        scanFirstBric(app, adapter, 12_000L)
                    } ?: return@withContext FieldDevicePacketResult(
                        error = resolveConnectFailure(deviceAddress),
                    )

                    connectGatt(app, device)
                    awaitGattNotifyReady({ notifyReady.get() }, { disconnect() })?.let { e ->
                        return@withContext FieldDevicePacketResult(error = e)
                    }
                }
            }

            // Both the shot command and the wait for a packet run after the mutex is released.
            if (triggerShot) {
                gattRef.get()?.let { g -> trySendBricMeasureCommand(g) }
            }

            // timeoutMs covers only the wait for a packet; scanning and connecting above add to
            // the total time.
            val packet = withTimeoutOrNull(timeoutMs) { incoming.receive() }
            if (packet != null) {
                FieldDevicePacketResult(packet)
            } else {
                FieldDevicePacketResult(error = FieldDeviceError.TIMEOUT)
            }
        }

    fun disconnect() {
        // Works with no open session: every step tolerates a null reference, and errors from close
        // are swallowed.
        synchronized(cccdQueueLock) { cccdQueue.clear() }
        cmdCharRef.set(null)
        try {
            gattRef.getAndSet(null)?.close()
        } catch (_: Exception) {
        }
        notifyReady.set(false)
    }

    @Suppress("DEPRECATION")
    private fun connectGatt(context: Context, device: BluetoothDevice) {
        // Any previous handle is closed before the new one is stored; autoConnect false asks for a
        // direct connection over LE transport.
        notifyReady.set(false)
        cmdCharRef.set(null)
        gattRef.get()?.close()
        gattRef.set(
            device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE),
        )
    }

    private fun readFloatLe(data: ByteArray, offset: Int): Float =
        ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).float

    @Suppress("DEPRECATION")
    private fun scanFirstBric(context: Context, adapter: BluetoothAdapter, timeoutMs: Long): BluetoothDevice? {
        val scanner = adapter.bluetoothLeScanner ?: return null
        val found = AtomicReference<BluetoothDevice?>(null)
        val latch = CountDownLatch(1)
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Only the first matching result counts; later callbacks return before touching
                // the latch.
                if (found.get() != null) return
                val dev = result.device ?: return
                found.set(dev)
                latch.countDown()
                try {
                    scanner.stopScan(this)
                } catch (_: Exception) {
                }
            }
        }
        val filters = listOf(
            ScanFilter.Builder().setServiceUuid(ParcelUuid(UUID_MEAS_SVC)).build(),
        )
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        scanner.startScan(filters, settings, cb)
        // Blocks the IO thread until a device is found or the timeout passes; stopScan runs again
        // here because the callback may never have fired.
        latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        try {
            scanner.stopScan(cb)
        } catch (_: Exception) {
        }
        return found.get()
    }
}
