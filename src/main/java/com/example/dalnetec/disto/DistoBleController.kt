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
@SuppressLint("MissingPermission")
object DistoBleController {

    private val incoming = Channel<DistoXLegPacket>(Channel.UNLIMITED)
    private val sessionMutex = Mutex()
    private val gattRef = AtomicReference<BluetoothGatt?>(null)
    private val legCharRef = AtomicReference<BluetoothGattCharacteristic?>(null)
    private val cmdCharRef = AtomicReference<BluetoothGattCharacteristic?>(null)
    private val notifyReady = AtomicReference(false)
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
                        legCharRef.set(null)
                        cmdCharRef.set(null)
                    }
                }
            }
        }

        @Suppress("DEPRECATION")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) return
            val svc = gatt.getService(UUID_SVC) ?: return
            val leg = svc.getCharacteristic(UUID_LEG) ?: return
            legCharRef.set(leg)
            cmdCharRef.set(svc.getCharacteristic(UUID_CMD))
            gatt.setCharacteristicNotification(leg, true)
            val cccd = leg.getDescriptor(UUID_CCCD)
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
            if (characteristic.uuid != UUID_LEG) return
            val v = characteristic.value ?: return
            // One notification carries one 17-byte LEG frame; a frame that does not decode is
            // dropped without an ack.
            val pkt = parseDistoXLeg17(v) ?: return
            // The ack ('U' for an even sequence, 'V' for an odd one) is written before the packet
            // is queued.
            writeCommand(gatt, pkt.ackByte())
            incoming.trySend(pkt)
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

    /** True when the LEG notifications of the GATT session are enabled. */
    fun isGattReady(): Boolean = gattRef.get() != null && notifyReady.get()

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
        sessionMutex.withLock {
            withContext(Dispatchers.IO) {
                val app = context.applicationContext
                app.blePreflightError()?.let { return@withContext it }
                val adapter =
                    bluetoothAdapter(app) ?: return@withContext FieldDeviceError.BLUETOOTH_OFF

                // A ready session is reused as is; anything half-open is torn down first.
                if (gattRef.get() != null && notifyReady.get()) {
                    return@withContext null
                }
                disconnect()

                val device = adapter.resolveBleDevice(deviceAddress) {
                    scanFirstDisto(adapter, scanTimeoutMs, includeNameRegex, excludeNameRegex)
                } ?: return@withContext resolveConnectFailure(deviceAddress)

                connectGatt(app, device)
                awaitGattNotifyReady({ notifyReady.get() }, { disconnect() })
            }
        }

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
        withContext(Dispatchers.IO) {
            val app = context.applicationContext
            app.blePreflightError()?.let { return@withContext FieldDevicePacketResult(error = it) }
            val adapter =
                bluetoothAdapter(app)
                    ?: return@withContext FieldDevicePacketResult(error = FieldDeviceError.BLUETOOTH_OFF)

            sessionMutex.withLock {
                // Packets queued before this call are discarded.
                while (incoming.tryReceive().isSuccess) {
                    // clear stale queue
                }

                if (gattRef.get() == null || !notifyReady.get()) {
                    disconnect()
                    val device = adapter.resolveBleDevice(deviceAddress) {
                        scanFirstDisto(adapter, 12_000L, includeNameRegex, excludeNameRegex)
                    } ?: return@withContext FieldDevicePacketResult(
                        error = resolveConnectFailure(deviceAddress),
                    )
                    connectGatt(app, device)
                    awaitGattNotifyReady({ notifyReady.get() }, { disconnect() })
                        ?.let { return@withContext FieldDevicePacketResult(error = it) }
                }

                if (triggerShot) {
                    gattRef.get()?.let { g -> writeCommand(g, TopoDistoCommands.TAKE_SHOT) }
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
        try {
            gattRef.getAndSet(null)?.close()
        } catch (_: Exception) {
        }
        legCharRef.set(null)
        cmdCharRef.set(null)
        notifyReady.set(false)
    }

    @Suppress("DEPRECATION")
    private fun writeCommand(gatt: BluetoothGatt, command: Byte) {
        val cmd = cmdCharRef.get() ?: return
        // The CMD characteristic's value is shared by acks and shot commands, so set and write
        // stay paired under the lock.
        synchronized(gattWriteLock) {
            cmd.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            cmd.value = byteArrayOf(command)
            try {
                gatt.writeCharacteristic(cmd)
            } catch (_: Exception) {
            }
        }
    }

    private fun connectGatt(context: Context, device: BluetoothDevice) {
        notifyReady.set(false)
        gattRef.get()?.close()
        gattRef.set(device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE))
    }

    private fun scanFirstDisto(
        adapter: BluetoothAdapter,
        timeoutMs: Long,
        includeNameRegex: Regex?,
        excludeNameRegex: Regex?,
    ): BluetoothDevice? {
        val scanner = adapter.bluetoothLeScanner ?: return null
        val profile = FieldDeviceScanProfile(
            serviceUuid = UUID_SVC,
            includeNameRegex = includeNameRegex,
            excludeNameRegex = excludeNameRegex,
        )
        val found = AtomicReference<BluetoothDevice?>(null)
        val latch = CountDownLatch(1)
        val cb =
            object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    // Only the first device whose name passes the filters is kept.
                    if (found.get() != null) return
                    val d = result.device ?: return
                    val name =
                        try {
                            d.name ?: result.scanRecord?.deviceName
                        } catch (_: SecurityException) {
                            result.scanRecord?.deviceName
                        }
                    if (!FieldDeviceScanProfiles.acceptsAdvertisedName(name, profile)) return
                    found.set(d)
                    latch.countDown()
                    try {
                        scanner.stopScan(this)
                    } catch (_: Exception) {
                    }
                }
            }
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(UUID_SVC)).build()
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
