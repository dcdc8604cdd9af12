// Stand-in for the Bluetooth measuring device (DistoX, SAP, BRIC, Cavway), a host that is not rebuilt. It plays the
// device's side of the seven kinds the app supports through Robolectric's Bluetooth shadows: `inRange` switches the
// adapter on and puts a device in range (bonded for SPP, an LE advertisement with its name and service otherwise);
// GATT connect, service discovery and notification enable are answered as the device would; on the app's trigger
// write (for SPP: a press of the device's button once the link is open) it sends the next measurement given to
// `measure`, encoded in that kind's frame layout, and reads the app's ack. The RFCOMM side needs the socket shadow
// [DeviceStandIn.Rfcomm] in the test's @Config(shadows = ...).
package stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import com.example.dalnetec.data.SurveyFieldDeviceKind
import com.example.dalnetec.data.SurveyFieldDeviceKind.BRIC_4_5
import com.example.dalnetec.data.SurveyFieldDeviceKind.CAVWAY_X1_XBLE
import com.example.dalnetec.data.SurveyFieldDeviceKind.DISTO_X310_A3_SPP
import com.example.dalnetec.data.SurveyFieldDeviceKind.DISTO_XBLE_UART
import com.example.dalnetec.data.SurveyFieldDeviceKind.DISTO_X_BLE
import com.example.dalnetec.data.SurveyFieldDeviceKind.SAP_5
import com.example.dalnetec.data.SurveyFieldDeviceKind.SAP_6
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.shadows.ShadowBluetoothSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.math.roundToInt

object DeviceStandIn {
    /** One measurement: metres and degrees. */
    data class Shot(val length: Double, val azimuth: Double, val clino: Double, val roll: Double)

    private val shots = ArrayDeque<Shot>()
    private val kinds = ConcurrentHashMap<String, SurveyFieldDeviceKind>()
    private val sent = AtomicInteger()

    /** What the devices did and heard, oldest first (also printed as "device: ..."). */
    val events = CopyOnWriteArrayList<String>()

    /** Queues the next measurement; the last one given stays aimed, so later shots measure it again. */
    fun measure(shot: Shot) = synchronized(shots) { shots.addLast(shot) }

    private val rfcommLinks = CopyOnWriteArrayList<ShadowBluetoothSocket>()

    /** The instruments on RFCOMM switch off: the phone reads the end of each link's stream. */
    fun switchOff() = rfcommLinks.forEach { it.inputStreamFeeder.close() }

    fun reset() {
        synchronized(shots) { shots.clear() }
        rfcommLinks.clear()
        kinds.clear()
        events.clear()
    }

    /** Puts a device of this kind, name and address in range of the phone (Bluetooth on, BLE present). */
    fun inRange(context: Context, kind: SurveyFieldDeviceKind, name: String, address: String) {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        kinds[address] = kind
        if (kind == DISTO_X310_A3_SPP) {
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
            shadowOf(adapter).setBondedDevices(adapter.bondedDevices.orEmpty() + device)
        } else {
            val layout = layout(kind)
            val scanner: ShadowBluetoothLeScanner = Shadow.extract(adapter.bluetoothLeScanner)
            scanner.addScanResult(ScanResult(device, advertisement(name, layout.service), -60, 0))
            shadowOf(device).setGattConnectionInterceptor { gatt -> GattPeer(kind, gatt, layout) }
        }
        event(kind, "in range: $name @ $address")
    }

    private fun event(kind: SurveyFieldDeviceKind, text: String) {
        events += "$kind $text"
        println("device: $kind $text")
    }

    private fun nextShot(): Shot? = synchronized(shots) { if (shots.size > 1) shots.removeFirst() else shots.firstOrNull() }

    // ── GATT layout of each BLE kind: measurement service, notify characteristics, command characteristic ──

    private class Layout(val service: UUID, val notify: List<UUID>, val commandService: UUID, val command: UUID)

    private fun uuid(s: String) = UUID.fromString(s)
    private val CCCD = uuid("00002902-0000-1000-8000-00805f9b34fb")
    private val SAP = uuid("137c4435-8a64-4bcb-93f1-3792c6bdc965")
    private val UART = uuid("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
    private val BRIC = uuid("000058d0-0000-1000-8000-00805f9b34fb")
    private val BRIC_CONTROL = uuid("000058e0-0000-1000-8000-00805f9b34fb")

    private fun layout(kind: SurveyFieldDeviceKind) = when (kind) {
        DISTO_X_BLE, SAP_6 -> Layout(SAP, listOf(uuid("137c4435-8a64-4bcb-93f1-3792c6bdc968")), SAP, uuid("137c4435-8a64-4bcb-93f1-3792c6bdc967"))
        BRIC_4_5 -> Layout(BRIC, listOf(uuid("000058d1-0000-1000-8000-00805f9b34fb"), uuid("000058d2-0000-1000-8000-00805f9b34fb")),
            BRIC_CONTROL, uuid("000058e1-0000-1000-8000-00805f9b34fb"))
        else -> Layout(UART, listOf(uuid("6e400003-b5a3-f393-e0a9-e50e24dcca9e")), UART, uuid("6e400002-b5a3-f393-e0a9-e50e24dcca9e"))
    }

    /** Advertising data: flags, the complete list of 128-bit services, the complete local name. */
    private fun advertisement(name: String, service: UUID): ScanRecord {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(service.leastSignificantBits).putLong(service.mostSignificantBits).array()
        val nameBytes = name.toByteArray()
        return ScanRecord.parseFromBytes(
            byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes,
        )
    }

    // ── Frames, as the app's parsers read them (disto/*ShotParser, parseDistoXLeg17, BricBleController) ──

    /** 8-byte DistoX data packet: type 1, sequence bit 0x80, mm (bit 0x40 = 17th bit; X310 sends cm past 99.999 m). */
    private fun distoX8(s: Shot, seqBit: Int, cmPast100: Boolean): ByteArray {
        val d = if (cmPast100 && s.length >= 99.999) 100_000 + ((s.length - 100.0) * 100).roundToInt() else (s.length * 1000).roundToInt()
        val az = (s.azimuth * 32768 / 180).roundToInt() and 0xFFFF
        val cl = (s.clino * 16384 / 90).roundToInt() and 0xFFFF
        val roll = (s.roll * 128 / 180).roundToInt() and 0xFF
        val head = 0x01 or seqBit or (if (d > 0xFFFF) 0x40 else 0)
        return bytes(head, d, d shr 8, az, az shr 8, cl, cl shr 8, roll)
    }

    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    private fun floats(size: Int, at: Int, vararg v: Double): ByteArray {
        val b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply { position(at) }
        v.forEach { b.putFloat(it.toFloat()) }
        return b.array()
    }

    /** The notifications of one measurement: (index of the notify characteristic, bytes). */
    private fun frames(kind: SurveyFieldDeviceKind, s: Shot, seq: Int): List<Pair<Int, ByteArray>> = when (kind) {
        DISTO_X_BLE, SAP_6 -> listOf(0 to byteArrayOf(seq.toByte()) + floats(16, 0, s.azimuth, s.clino, s.roll, s.length))
        DISTO_XBLE_UART -> listOf(0 to byteArrayOf(0x01) + distoX8(s, seq * 0x80, true) + ByteArray(8))
        SAP_5 -> listOf(0 to distoX8(s, seq * 0x80, false))
        DISTO_X310_A3_SPP -> listOf(0 to distoX8(s, seq * 0x80, true))
        CAVWAY_X1_XBLE -> {
            val mm = (s.length * 1000).roundToInt()
            val (az, cl, roll) = listOf(s.azimuth, s.clino, s.roll).map { (it * 65536 / 360).roundToInt() and 0xFFFF }
            listOf(0 to bytes(0x01, seq * 0x80, mm shr 16, mm, mm shr 8, az, az shr 8, cl, cl shr 8, roll, roll shr 8) + ByteArray(53))
        }
        // Meta (roll) first, then the primary packet; bytes 0-7 are the device's time stamp, which the app does not read.
        BRIC_4_5 -> listOf(1 to floats(20, 8, s.roll), 0 to floats(20, 8, s.length, s.azimuth, s.clino))
        else -> emptyList()
    }

    /** The ack the app owes for a measurement sent with this sequence bit (BRIC has none). */
    private fun ackFor(kind: SurveyFieldDeviceKind, seq: Int): Int? = when (kind) {
        DISTO_X_BLE, SAP_6 -> 0x55 + seq // 'U' / 'V'
        BRIC_4_5 -> null
        else -> 0x55 or (seq * 0x80)
    }

    /** One link to the phone: sends measurements, hears commands and acks. */
    private abstract class Peer(val kind: SurveyFieldDeviceKind) {
        @Volatile private var owedAck: Int? = null

        abstract fun open(): Boolean
        abstract fun transmit(channel: Int, bytes: ByteArray)

        fun shoot() {
            val shot = nextShot() ?: return event(kind, "no measurement set")
            val seq = sent.getAndIncrement() and 1
            owedAck = ackFor(kind, seq)
            event(kind, "measures $shot")
            frames(kind, shot, seq).forEach { (channel, bytes) -> if (open()) transmit(channel, bytes) }
        }

        fun heard(bytes: ByteArray) {
            val owed = owedAck
            when {
                bytes.contentEquals(if (kind == BRIC_4_5) "shot".toByteArray() else byteArrayOf('8'.code.toByte())) ->
                    thread(isDaemon = true) { Thread.sleep(100); shoot() }
                bytes.size == 1 && bytes[0] == '6'.code.toByte() -> event(kind, "laser on")
                owed != null && bytes.size == 1 -> {
                    owedAck = null
                    event(kind, if ((bytes[0].toInt() and 0xFF) == owed) "ack ok" else "ack wrong: %02x, wants %02x".format(bytes[0], owed))
                }
                else -> event(kind, "heard " + bytes.joinToString(" ") { "%02x".format(it) })
            }
        }
    }

    /** The device's GATT server for one connectGatt: it stands between the shadow and the app's callback. */
    private class GattPeer(kind: SurveyFieldDeviceKind, val gatt: BluetoothGatt, layout: Layout) : Peer(kind) {
        private val shadow: ShadowBluetoothGatt = shadowOf(gatt)
        private val app: BluetoothGattCallback = shadow.gattCallback
        private val notify = layout.notify.map { uuid ->
            BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
                .apply { addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE)) }
        }

        init {
            val service = BluetoothGattService(layout.service, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            val control = if (layout.commandService == layout.service) service else BluetoothGattService(layout.commandService, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            notify.forEach { service.addCharacteristic(it); shadow.allowCharacteristicNotification(it) }
            control.addCharacteristic(BluetoothGattCharacteristic(layout.command,
                BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE))
            setOf(service, control).forEach { shadow.addDiscoverableService(it) }
            shadow.setGattCallback(object : BluetoothGattCallback() {
                override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
                override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
                override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
                @Suppress("DEPRECATION")
                override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) = heard(c.value)
            })
            // The link comes up a moment after the phone asks for it.
            thread(isDaemon = true) { Thread.sleep(50); gatt.connect(); event(kind, "GATT connected") }
        }

        override fun open() = !shadow.isClosed

        /** Notifies in payloads of at most 20 bytes (default ATT MTU), as the Bluetooth stack hands them on. */
        @Suppress("DEPRECATION")
        override fun transmit(channel: Int, bytes: ByteArray) {
            val ch = notify[channel]
            bytes.toList().chunked(20).forEach { part ->
                val value = part.toByteArray()
                ch.value = value
                app.onCharacteristicChanged(gatt, ch, value)
            }
        }
    }

    /** DistoX310/A3 over RFCOMM: the user presses the button a second after the link opens; '8' also measures. */
    private class SppPeer(kind: SurveyFieldDeviceKind, val socket: BluetoothSocket, val shadow: ShadowBluetoothSocket) : Peer(kind) {
        override fun open() = socket.isConnected

        override fun transmit(channel: Int, bytes: ByteArray) = try {
            shadow.inputStreamFeeder.write(bytes)
            shadow.inputStreamFeeder.flush()
        } catch (_: java.io.IOException) {
        }

        fun run() = thread(isDaemon = true, name = "device-spp") {
            val fromPhone = shadow.outputStreamSink
            var pressAt = System.currentTimeMillis() + 1000
            // This thread writes the phone's input pipe, so it lives as long as the link does.
            while (open()) {
                if (System.currentTimeMillis() >= pressAt) {
                    pressAt = Long.MAX_VALUE
                    shoot()
                }
                while (fromPhone.available() > 0) heard(byteArrayOf(fromPhone.read().toByte()))
                Thread.sleep(50)
            }
        }
    }

    /** RFCOMM socket shadow that hands each connected socket to the device at its remote address. */
    @Implements(BluetoothSocket::class)
    class Rfcomm : ShadowBluetoothSocket() {
        @RealObject
        private lateinit var socket: BluetoothSocket

        @Implementation
        override fun connect() {
            super.connect()
            val kind = kinds[socket.remoteDevice?.address] ?: return
            event(kind, "RFCOMM connected")
            rfcommLinks += this
            SppPeer(kind, socket, this).run()
        }
    }
}
