package com.example.dalnetec.disto

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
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
 * One GATT measure session: notifications on [notifyUuid], acks and commands written to
 * [writeUuid], both in [serviceUuid]. The kinds differ only in what they pass: [decode] turns one
 * frame into its packet and the ack byte to write back; [frameLen] 0 means each notification is
 * one frame, otherwise notifications are buffered and cut into frames of that length. Without
 * [writeRequired] a missing write characteristic only skips the writes.
 */
@SuppressLint("MissingPermission")
internal class GattNotifyLink(
    private val serviceUuid: UUID,
    private val notifyUuid: UUID,
    private val writeUuid: UUID,
    private val cccdUuid: UUID,
    private val writeRequired: Boolean,
    private val frameLen: Int,
    private val decode: (ByteArray) -> Pair<DistoXLegPacket, Byte>?,
) {
    private val incoming = Channel<DistoXLegPacket>(Channel.UNLIMITED)
    private val sessionMutex = Mutex()
    private val gattRef = AtomicReference<BluetoothGatt?>(null)
    private val writeCharRef = AtomicReference<BluetoothGattCharacteristic?>(null)
    private val notifyReady = AtomicReference(false)
    private val rxBuffer = ArrayDeque<Byte>(512)
    private val gattWriteLock = Any()

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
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
                        writeCharRef.set(null)
                    }
                }
            }
        }

        @Suppress("DEPRECATION")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) return
            val svc = gatt.getService(serviceUuid) ?: return
            val notify = svc.getCharacteristic(notifyUuid) ?: return
            val write = svc.getCharacteristic(writeUuid)
            if (write == null && writeRequired) return
            writeCharRef.set(write)
            gatt.setCharacteristicNotification(notify, true)
            val cccd = notify.getDescriptor(cccdUuid)
            // Without a CCCD, notifications count as ready at once. Otherwise readiness waits for
            // the descriptor write to succeed in onDescriptorWrite.
            if (cccd != null) {
                cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(cccd)
            } else {
                notifyReady.set(true)
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // A failed CCCD write leaves notifyReady false.
            if (descriptor.uuid == cccdUuid && status == BluetoothGatt.GATT_SUCCESS) {
                notifyReady.set(true)
            }
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            if (characteristic.uuid != notifyUuid) return
            val v = characteristic.value ?: return
            val frames =
                if (frameLen == 0) {
                    listOfNotNull(decode(v))
                } else {
                    synchronized(rxBuffer) {
                        rxBuffer.addAll(v.asList())
                        // Past 4096 bytes the oldest bytes are dropped, so a stream that never
                        // parses cannot grow without bound.
                        while (rxBuffer.size > RX_BUFFER_MAX) {
                            rxBuffer.removeFirst()
                        }
                        drainFramesLocked()
                    }
                }
            // Each frame's ack is written before its packet is queued. The parse runs under the
            // rxBuffer lock and the writes after it, so GATT writes never happen while that lock
            // is held.
            for ((pkt, ack) in frames) {
                write(gatt, ack)
                incoming.trySend(pkt)
            }
        }
    }

    fun isReady(): Boolean = gattRef.get() != null && notifyReady.get()

    suspend fun prepare(
        context: Context,
        scanTimeoutMs: Long,
        deviceAddress: String?,
        acceptsName: (String?) -> Boolean,
    ): FieldDeviceError? =
        sessionMutex.withLock {
            withContext(Dispatchers.IO) {
                val app = context.applicationContext
                app.blePreflightError()?.let { return@withContext it }
                val adapter =
                    bleBluetoothAdapter(app) ?: return@withContext FieldDeviceError.BLUETOOTH_OFF

                // An already ready session is reused as is. Otherwise any half-open session and
                // stale bytes are torn down before scanning.
                if (isReady()) {
                    return@withContext null
                }
                disconnect()
                connect(app, adapter, deviceAddress, scanTimeoutMs, acceptsName)
            }
        }

    /** [trigger] sends the kind's shot command(s) through the writer it is given. */
    suspend fun awaitPacket(
        context: Context,
        timeoutMs: Long,
        triggerShot: Boolean,
        deviceAddress: String?,
        acceptsName: (String?) -> Boolean,
        trigger: (send: (Byte) -> Unit) -> Unit,
    ): FieldDevicePacketResult =
        withContext(Dispatchers.IO) {
            val app = context.applicationContext
            app.blePreflightError()?.let { return@withContext FieldDevicePacketResult(error = it) }
            val adapter =
                bleBluetoothAdapter(app)
                    ?: return@withContext FieldDevicePacketResult(error = FieldDeviceError.BLUETOOTH_OFF)

            sessionMutex.withLock {
                // Empties packets and bytes received before this call, so the result comes from
                // this request and not an earlier notification.
                while (incoming.tryReceive().isSuccess) {
                    // clear stale queue
                }
                synchronized(rxBuffer) { rxBuffer.clear() }

                if (!isReady()) {
                    disconnect()
                    connect(app, adapter, deviceAddress, 12_000L, acceptsName)
                        ?.let { return@withContext FieldDevicePacketResult(error = it) }
                }

                if (triggerShot) {
                    gattRef.get()?.let { g ->
                        try {
                            trigger { write(g, it) }
                        } catch (_: Exception) {
                        }
                    }
                }
            }

            // The wait runs after sessionMutex is released, so the mutex is never held for the
            // packet timeout.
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
            // getAndSet makes sure each GATT is closed at most once, even if disconnect runs
            // concurrently.
            gattRef.getAndSet(null)?.close()
        } catch (_: Exception) {
        }
        writeCharRef.set(null)
        notifyReady.set(false)
    }

    /**
     * Must run while holding the rxBuffer lock. A chunk [decode] rejects drops only one byte so
     * the next offset is tried; this resyncs after a partial or garbled frame. Only a decoded
     * frame consumes all its bytes. The 10,000 cap bounds one pass.
     */
    private fun drainFramesLocked(): List<Pair<DistoXLegPacket, Byte>> {
        val results = mutableListOf<Pair<DistoXLegPacket, Byte>>()
        var guard = 0
        while (rxBuffer.size >= frameLen && guard++ < 10_000) {
            val parsed = decode(ByteArray(frameLen) { rxBuffer[it] })
            if (parsed == null) {
                rxBuffer.removeFirst()
                continue
            }
            repeat(frameLen) { rxBuffer.removeFirst() }
            results.add(parsed)
        }
        return results
    }

    @Suppress("DEPRECATION")
    private fun write(gatt: BluetoothGatt, command: Byte) {
        val w = writeCharRef.get() ?: return
        // The write characteristic's value and writeType are shared by acks and commands, so set
        // and write stay paired under the lock.
        synchronized(gattWriteLock) {
            w.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            w.value = byteArrayOf(command)
            try {
                gatt.writeCharacteristic(w)
            } catch (_: Exception) {
            }
        }
    }

    /** Resolves the device (address or scan), connects and waits for notifications. */
    private fun connect(
        context: Context,
        adapter: BluetoothAdapter,
        deviceAddress: String?,
        scanTimeoutMs: Long,
        acceptsName: (String?) -> Boolean,
    ): FieldDeviceError? {
        val device = adapter.resolveBleDevice(deviceAddress) {
            scanFirst(adapter, scanTimeoutMs, acceptsName)
        } ?: return resolveConnectFailure(deviceAddress)
        notifyReady.set(false)
        gattRef.get()?.close()
        // autoConnect is false and the transport is forced to LE. Service discovery starts from
        // onConnectionStateChange.
        gattRef.set(device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE))
        return awaitGattNotifyReady({ notifyReady.get() }, { disconnect() })
    }

    private fun scanFirst(
        adapter: BluetoothAdapter,
        timeoutMs: Long,
        acceptsName: (String?) -> Boolean,
    ): BluetoothDevice? {
        val scanner = adapter.bluetoothLeScanner ?: return null
        val found = AtomicReference<BluetoothDevice?>(null)
        val latch = CountDownLatch(1)
        val cb =
            object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    // Results may keep arriving after the first match. Only the first device
                    // with the service UUID whose name is accepted is kept.
                    if (found.get() != null) return
                    val d = result.device ?: return
                    val name =
                        try {
                            d.name ?: result.scanRecord?.deviceName
                        } catch (_: SecurityException) {
                            result.scanRecord?.deviceName
                        }
                    if (!acceptsName(name)) return
                    found.set(d)
                    latch.countDown()
                    try {
                        scanner.stopScan(this)
                    } catch (_: Exception) {
                    }
                }
            }
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(serviceUuid)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(listOf(filter), settings, cb)
        // Returns on the first match or after timeoutMs. The scan is stopped either way, and null
        // means nothing matched.
        latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        try {
            scanner.stopScan(cb)
        } catch (_: Exception) {
        }
        return found.get()
    }

    private companion object {
        const val RX_BUFFER_MAX = 4096
    }
}
