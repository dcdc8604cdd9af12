/*
 * Connects to a bonded DistoX-style device over classic Bluetooth RFCOMM and turns its byte stream
 * into leg packets (azimuth, clino, length). A session is opened under a mutex by prepareSession
 * or awaitNextLegPacket: openSocketIo picks a bonded device, connectSppSocket tries several socket
 * constructors, and startReader launches a daemon thread that reads the socket's input. That
 * thread feeds every received chunk both to the binary frame decoder, which acknowledges each
 * known frame and filters retransmissions by the sequence bit, and to a line splitter that parses
 * text triples. Decoded packets go into one unbounded channel, which awaitNextLegPacket empties
 * before each request and then waits on after releasing the lock.
 */
package com.example.dalnetec.disto

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.example.dalnetec.util.AppFileLog
import java.io.BufferedInputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * DistoX over serial SPP (classic Bluetooth).
 *
 * Two formats are supported:
 *  • Binary (8 bytes per packet): DATA protocol decoded by DistoXSppShotParser
 *  • Text (line ending in \n): three values azimuth, clino, distance in any order
 */
object SppDistoController {

    /**
     * Cap on a single text line; longer runs are cut to their last 1024 characters and parsed at
     * once in the reader loop.
     */
    private const val MAX_LINE_CHARS = 1024
    /** Maximum size of the binary RX buffer kept between `read` calls. */
    private const val RX_BINARY_MAX = 4096

    /**
     * Service record UUID passed to the two standard RFCOMM socket constructors; the reflective
     * fallbacks use channel 1 instead.
     */
    private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Unbounded, so trySend from the reader thread never fails for lack of room; the reader thread
     * sends and awaitNextLegPacket receives.
     */
    private val incoming = Channel<DistoXLegPacket>(Channel.UNLIMITED)
    /**
     * Serialises socket open/close and command sending between prepareSession and
     * awaitNextLegPacket; the wait for a packet happens after the lock is released.
     */
    private val sessionMutex = Mutex()
    /**
     * Holds the live socket; cleared by closeSocket or by the reader thread when its own socket
     * ends, which is how isSocketReady learns that a reconnect is needed.
     */
    private val socketRef = AtomicReference<BluetoothSocket?>(null)
    private val readerThreadRef = AtomicReference<Thread?>(null)
    private val connectedIsA3 = AtomicReference(false)

    /**
     * Sequence bit of the last packet received (bit 7 of the first byte of the binary protocol).
     * -1 = no packet received in the current session.
     * Used to tell a fresh DATA packet from a retransmission.
     */
    private val lastSeqBit = AtomicInteger(-1)

    /**
     * Matches a signed integer or a decimal with either '.' or ',' as separator, e.g. "-12,5",
     * "8.20" or "270".
     */
    private val lineFloatPattern: Pattern =
        Pattern.compile("(-?\\d+[.,]\\d+|-?\\d+)")

    fun hasBluetooth(context: Context): Boolean {
        val bm = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return bm?.adapter != null
    }

    /**
     * Android 12 (API 31) and later gate connections on BLUETOOTH_CONNECT; older releases check
     * the BLUETOOTH permission.
     */
    fun hasConnectPermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            context.checkSelfPermission(Manifest.permission.BLUETOOTH) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    private fun bluetoothAdapter(context: Context): BluetoothAdapter? {
        val bm = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return bm?.adapter
    }

    /**
     * Case-insensitive: names containing x310, distox2 or distox- are never A3; otherwise an
     * isolated word a3, or "disto x a3" with optional spaces, is. "DistoX A3" gives true; "DistoX2
     * A3" gives false because the exclusion is checked first.
     */
    internal fun guessIsA3DeviceName(name: String?): Boolean {
        if (name.isNullOrBlank()) return false
        if (Regex("(?i)(x310|distox2|distox-)").containsMatchIn(name)) return false
        return Regex("(?i)\\ba3\\b").containsMatchIn(name) ||
            Regex("(?i)disto\\s*x\\s*a3").containsMatchIn(name)
    }

    @SuppressLint("MissingPermission")
    internal fun resolveBondedDistoAddress(context: Context): String? {
        if (!hasConnectPermission(context)) return null
        val adapter = bluetoothAdapter(context) ?: return null
        return pickBondedDisto(adapter)?.address
    }

    @SuppressLint("MissingPermission")
    private fun pickBondedDisto(
        adapter: BluetoothAdapter,
        deviceAddress: String? = null,
    ): BluetoothDevice? {
        // A SecurityException from the bonded set is treated as having no bonded devices.
        val bonded = try {
            adapter.bondedDevices ?: emptySet()
        } catch (_: SecurityException) {
            emptySet()
        }
        // Selection order: exact address among bonded devices, then the adapter's device for that
        // address if bonded, then the first bonded device whose name matches a Disto-like pattern,
        // then any bonded device; null only when nothing is bonded. A requested address that is
        // not bonded falls through to the name search.
        if (!deviceAddress.isNullOrBlank()) {
            bonded.firstOrNull { it.address == deviceAddress }?.let { return it }
            try {
                // getRemoteDevice throws IllegalArgumentException on a malformed address; that
                // case just moves on to the name search.
                val dev = adapter.getRemoteDevice(deviceAddress)
                if (bonded.contains(dev)) return dev
            } catch (_: IllegalArgumentException) {}
        }
        return bonded.firstOrNull { dev ->
            val n = try {
                dev.name
            } catch (_: SecurityException) {
                null
            }
            // Names that cannot be read (SecurityException) never match, so such devices are only
            // reachable through the final first-bonded fallback.
            n != null && Regex("(?i).*(disto|x310|a3|d3|d5).*").containsMatchIn(n)
        } ?: bonded.firstOrNull()
    }

    /**
     * True only while a socket is stored and reports connected; a socket dropped by the reader has
     * already been cleared, so this turns false.
     */
    fun isSocketReady(): Boolean = socketRef.get()?.isConnected == true

    private fun stopReader() {
        // Clears the reference before interrupting, so a later startReader never sees the old
        // thread.
        readerThreadRef.getAndSet(null)?.interrupt()
    }

    private fun closeSocket() {
        stopReader()
        // Resetting to -1 makes the first frame of the next session count as fresh whatever its
        // sequence bit.
        lastSeqBit.set(-1)
        try {
            socketRef.getAndSet(null)?.close()
        } catch (_: Exception) {}
    }

    /**
     * The acknowledgement is one byte derived from the frame's first byte; write failures are
     * ignored.
     */
    private fun writeAck(out: OutputStream?, packetHead: Byte) {
        if (out == null) return
        try {
            out.write(byteArrayOf(DistoXSppShotParser.ackByte(packetHead)))
            out.flush()
        } catch (_: Exception) {}
    }

    private fun drainBinaryPackets(
        rxBuf: ArrayDeque<Byte>,
        out: OutputStream?,
        isA3: Boolean,
    ): List<DistoXLegPacket> {
        val emitted = ArrayList<DistoXLegPacket>()
        var guard = 0
        // Scans the buffer from the front: an unknown window of PACKET_LEN bytes drops one byte
        // and retries (resync), a known frame is consumed whole. The guard bounds the loop at 10
        // 000 steps per call.
        while (rxBuf.size >= DistoXSppShotParser.PACKET_LEN && guard++ < 10_000) {
            val head = ByteArray(DistoXSppShotParser.PACKET_LEN) { rxBuf[it] }
            if (!DistoXSppShotParser.isKnownFrame(head)) {
                AppFileLog.append("SPP", "Trame inconnue (resync) : ${DistoXSppShotParser.formatHex(head)}")
                rxBuf.removeFirst()
                continue
            }
            val type = DistoXSppShotParser.packetType(head)!!
            // ── Duplicate filter on the sequence bit ──
            val seqBit = (head[0].toInt() and 0x80)
            val prev = lastSeqBit.get()
            val isFreshData = prev < 0 || seqBit != prev
            // Updated for every known frame, replies included, so any frame type moves the
            // comparison on.
            lastSeqBit.set(seqBit)
            // Every known frame is acknowledged, duplicates too, before its bytes are removed.
            writeAck(out, head[0])
            repeat(DistoXSppShotParser.PACKET_LEN) { rxBuf.removeFirst() }
            when (type) {
                DistoXSppShotParser.PACKET_DATA -> {
                    if (isFreshData) {
                        // Tries the decoding chosen from the device name first and the other
                        // variant if that yields null.
                        val pkt = DistoXSppShotParser.parseDataPacket(head, isA3)
                            ?: DistoXSppShotParser.parseDataPacket(head, !isA3)
                        if (pkt != null) emitted += pkt
                        else AppFileLog.append("SPP", "Paquet DATA illisible : ${DistoXSppShotParser.formatHex(head)}")
                    }
                }
                // Reply frames are acknowledged and consumed but emit nothing.
                DistoXSppShotParser.PACKET_REPLY -> {}
                else -> AppFileLog.append("SPP", "Trame 0x${type.toString(16)} (ACK) ${DistoXSppShotParser.formatHex(head)}")
            }
        }
        return emitted
    }

    private fun startReader(sock: BluetoothSocket, isA3: Boolean) {
        // Only one reader runs at a time; the previous one is interrupted first.
        stopReader()
        val t = Thread {
            val inp = try {
                BufferedInputStream(sock.inputStream)
            } catch (_: Exception) {
                // Without an input stream the thread ends at once, before the exit step that drops
                // the socket.
                return@Thread
            }
            val out = try {
                sock.outputStream
            } catch (_: Exception) {
                // A missing output stream only disables acknowledgements; reading continues.
                null
            }
            val buf = ByteArray(256)
            // Binary bytes persist across reads, so a frame split over two reads is still decoded.
            val rxBin = ArrayDeque<Byte>(256)
            val lineBuf = StringBuilder()
            val enc = Charset.forName("UTF-8")
            while (!Thread.currentThread().isInterrupted) {
                try {
                    val n = inp.read(buf)
                    // A read returning 0 or less ends the thread, and so does any exception. The
                    // socket is then closed and dropped below, so the next request reconnects.
                    if (n <= 0) break

                    AppFileLog.append("SPP", "RX $n octets")

                    synchronized(rxBin) {
                        for (i in 0 until n) rxBin.addLast(buf[i])
                        // When more than 4096 bytes pile up without forming frames, the oldest are
                        // discarded.
                        while (rxBin.size > RX_BINARY_MAX) rxBin.removeFirst()
                        val pkts = drainBinaryPackets(rxBin, out, isA3)
                        for (pkt in pkts) {
                            incoming.trySend(pkt)
                            AppFileLog.append(
                                "SPP",
                                "Paquet binaire az=${pkt.azimuthDeg} pte=${pkt.clinoDeg} dist=${pkt.lengthM}m",
                            )
                        }
                    }

                    // The same bytes are also decoded as UTF-8 text, so binary and text devices
                    // are both handled by this loop without a mode switch.
                    val chunk = String(buf, 0, n, enc)
                    for (ch in chunk) when (ch) {
                        '\r' -> {}
                        '\n' -> {
                            val line = lineBuf.toString().trim()
                            lineBuf.setLength(0)
                            // A line is parsed only if it has no control characters and enough
                            // numbers, e.g. "12.3;4.5;6.7".
                            if (line.isNotEmpty() && looksLikeTextLine(line)) {
                                parseSppLine(line)?.let { pkt ->
                                    incoming.trySend(pkt)
                                    AppFileLog.append(
                                        "SPP",
                                        "Ligne texte az=${pkt.azimuthDeg} pte=${pkt.clinoDeg} dist=${pkt.lengthM}m",
                                    )
                                }
                            }
                        }
                        else -> {
                            // Control characters other than tab are dropped; '\r' is skipped above
                            // so CRLF endings give clean lines.
                            if (ch >= ' ' || ch == '\t') lineBuf.append(ch)
                            if (lineBuf.length > MAX_LINE_CHARS) {
                                // Keeps the last 1024 characters, tries them as a line, then
                                // empties the buffer so the following characters start a new line.
                                lineBuf.delete(0, lineBuf.length - MAX_LINE_CHARS)
                                val t = lineBuf.toString().trim()
                                if (t.isNotEmpty() && looksLikeTextLine(t)) {
                                    parseSppLine(t)?.let { pkt ->
                                        incoming.trySend(pkt)
                                        AppFileLog.append("SPP", "Ligne texte (tronc.) az=${pkt.azimuthDeg} dist=${pkt.lengthM}m")
                                    }
                                }
                                lineBuf.setLength(0)
                            }
                        }
                    }
                } catch (_: Exception) {
                    break
                }
            }
            // Only a socket that is still the current one is dropped; a newer connection stays.
            if (socketRef.compareAndSet(sock, null)) {
                try {
                    sock.close()
                } catch (_: Exception) {}
            }
        }.apply {
            name = "spp-disto-read"
            // Daemon, so a thread blocked in read does not keep the process alive.
            isDaemon = true
        }
        readerThreadRef.set(t)
        t.start()
    }

    private fun looksLikeTextLine(line: String): Boolean {
        // Rejects any control character except tab.
        if (line.any { it.code < 32 && it != '\t' }) return false
        val normalized = line.trim().replace(',', '.')
        if (!lineFloatPattern.matcher(normalized).find()) return false
        // Three leading delimited numeric fields are enough on their own.
        if (splitDelimitedNumbers(normalized) != null) return true
        // Without a usable separator, at least three numbers are required.
        val m = lineFloatPattern.matcher(normalized)
        var cnt = 0
        while (m.find()) {
            cnt++
        }
        return cnt >= 3
    }

    /**
     * Returns null on success, otherwise the error that stops the session; both callers hold
     * sessionMutex around it.
     */
    private suspend fun openSocketIo(app: Context, deviceAddress: String? = null): FieldDeviceError? =
        withContext(Dispatchers.IO) {
            app.sppPreflightError()?.let { return@withContext it }
            val adapter = bluetoothAdapter(app) ?: return@withContext FieldDeviceError.BLUETOOTH_OFF
            val device = pickBondedDisto(adapter, deviceAddress)
                ?: return@withContext resolveConnectFailure(deviceAddress)
            val name = try {
                device.name
            } catch (_: SecurityException) {
                null
            }
            // The A3 guess from the name picks which decoding drainBinaryPackets tries first.
            val isA3 = guessIsA3DeviceName(name)
            connectedIsA3.set(isA3)
            lastSeqBit.set(-1)

            val sock = connectSppSocket(device)
            if (sock == null) {
                AppFileLog.append(app, "SPP", "Connexion RFCOMM échouée (${device.address})")
                // Any failure to connect a socket is reported as GATT_FAILED.
                return@withContext FieldDeviceError.GATT_FAILED
            }
            // The socket is stored before the reader starts, so the reader's compareAndSet at exit
            // can match it.
            socketRef.set(sock)
            startReader(sock, isA3)
            AppFileLog.append(app, "SPP", "Connecté « ${name ?: "?"} » @ ${device.address} (protocole A3=$isA3)")
            null
        }

    private fun connectSppSocket(device: BluetoothDevice): BluetoothSocket? {
        // Tried in order: insecure and secure sockets by service UUID, then reflective
        // createInsecureRfcommSocket and createRfcommSocket on channel 1. The first that connects
        // is returned; each failed socket is closed before the next try.
        val attempts: List<() -> BluetoothSocket?> = listOf(
            { device.createInsecureRfcommSocketToServiceRecord(sppUuid) },
            { device.createRfcommSocketToServiceRecord(sppUuid) },
            { rfcommSocketReflection(device, false) },
            { rfcommSocketReflection(device, true) },
        )
        for (make in attempts) {
            val sock = try {
                make()
            } catch (_: Exception) {
                null
            } ?: continue
            try {
                sock.connect()
                return sock
            } catch (_: Exception) {
                try {
                    sock.close()
                } catch (_: Exception) {}
            }
        }
        return null
    }

    private fun rfcommSocketReflection(device: BluetoothDevice, secure: Boolean): BluetoothSocket? =
        try {
            val m = device.javaClass.getMethod(
                if (secure) "createRfcommSocket" else "createInsecureRfcommSocket",
                java.lang.Integer.TYPE,
            )
            m.invoke(device, 1) as BluetoothSocket
        } catch (_: Exception) {
            null
        }

    /**
     * Returns null at once if a socket is already connected; otherwise drops any stale socket and
     * reader and opens a new one.
     */
    suspend fun prepareSession(context: Context, deviceAddress: String? = null): FieldDeviceError? {
        val app = context.applicationContext
        sessionMutex.withLock {
            if (isSocketReady()) return null
            closeSocket()
            return openSocketIo(app, deviceAddress)
        }
    }

    suspend fun awaitNextLegPacket(
        context: Context,
        timeoutMs: Long = 20_000L,
        triggerShot: Boolean = false,
        deviceAddress: String? = null,
    ): FieldDevicePacketResult =
        withContext(Dispatchers.IO) {
            val app = context.applicationContext
            app.sppPreflightError()?.let {
                return@withContext FieldDevicePacketResult(error = it)
            }
            sessionMutex.withLock {
                // Discards packets left from earlier readings so the result belongs to this
                // request.
                while (incoming.tryReceive().isSuccess) Unit

                if (!isSocketReady()) {
                    closeSocket()
                    openSocketIo(app, deviceAddress)?.let {
                        return@withContext FieldDevicePacketResult(error = it)
                    }
                }

                // Short pause before any command
                Thread.sleep(200)

                if (triggerShot) {
                    // Trigger the laser measurement from the app
                    sendLaserMeasureCommand(socketRef.get())
                }
            }

            // Waits after the mutex is released, so prepareSession is not blocked by the wait
            // while the reader keeps filling the channel.
            val pkt = withTimeoutOrNull(timeoutMs) { incoming.receive() }
            if (pkt != null) {
                FieldDevicePacketResult(pkt)
            } else {
                AppFileLog.append(app, "SPP", "Timeout ${timeoutMs}ms (visée distante=$triggerShot)")
                FieldDevicePacketResult(error = FieldDeviceError.TIMEOUT)
            }
        }

    /** Sends '6', waits 600 ms, then '8' to trigger the measurement. */
    private fun sendLaserMeasureCommand(sock: BluetoothSocket?) {
        // With no socket, or on any write error, nothing more is sent and the caller's wait ends
        // in TIMEOUT unless a packet arrives otherwise.
        if (sock == null) return
        try {
            val out = sock.outputStream
            out.write(byteArrayOf(TopoDistoUartCommands.LASER_ON))
            out.flush()
            Thread.sleep(600)
            out.write(byteArrayOf(TopoDistoUartCommands.MEASURE))
            out.flush()
        } catch (_: Exception) {}
    }

    fun disconnect() {
        closeSocket()
    }

    /**
     * Tries the first three delimited fields first; failing that, scans all numbers and tests each
     * run of three in a row. For "A 12.5 B 3.1 C 270" the split fails on "A", the scan finds 12.5,
     * 3.1, 270, and the first ordering gives azimuth 12.5, clino 3.1, length 270.
     */
    internal fun parseSppLine(line: String): DistoXLegPacket? {
        val trimmed = line.trim()
        if (trimmed.isEmpty()) return null
        val normalized = trimmed.replace(',', '.')

        splitDelimitedNumbers(normalized)?.let { nums ->
            tripleFromThreeValues(nums[0], nums[1], nums[2])?.let { return it }
        }

        val floatMatcher = lineFloatPattern.matcher(normalized)
        val nums = ArrayList<Double>(8)
        while (floatMatcher.find()) {
            floatMatcher.group(1)?.replace(',', '.')?.toDoubleOrNull()?.let { nums.add(it) }
        }
        if (nums.size >= 3) {
            for (i in 0..nums.size - 3) {
                tripleFromThreeValues(nums[i], nums[i + 1], nums[i + 2])?.let { return it }
            }
        }
        return null
    }

    private fun splitDelimitedNumbers(s: String): List<Double>? {
        // Tab- or semicolon-separated first; if that gives fewer than three fields, whitespace.
        // Only the first word of each of the first three fields is read: "12,5;3;4 m" gives 12.5,
        // 3.0, 4.0.
        var parts = s.split(Regex("[\\t;]+"))
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        if (parts.size < 3) {
            parts = s.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        }
        if (parts.size < 3) return null
        val a = parts[0].substringBefore(' ').replace(',', '.').toDoubleOrNull() ?: return null
        val b = parts[1].substringBefore(' ').replace(',', '.').toDoubleOrNull() ?: return null
        val c = parts[2].substringBefore(' ').replace(',', '.').toDoubleOrNull() ?: return null
        return listOf(a, b, c)
    }

    private fun tripleFromThreeValues(v1: Double, v2: Double, v3: Double): DistoXLegPacket? {
        // The six orderings are tried in this order, and the first with length in 0.005..500,
        // clino in -90..90 and azimuth in -0.5..400 wins. "8.2 123.4 -12.5" fails the first (clino
        // 123.4) and is taken by the second: azimuth 8.2, clino -12.5, length 123.4.
        for ((az, pte, dist) in listOf(
            Triple(v1, v2, v3),
            Triple(v1, v3, v2),
            Triple(v2, v1, v3),
            Triple(v2, v3, v1),
            Triple(v3, v1, v2),
            Triple(v3, v2, v1),
        )) {
            if (dist !in 0.005..500.0) continue
            if (pte !in -90.0..90.0) continue
            if (az !in -0.5..400.0) continue
            // Azimuths just below zero are wrapped: -0.3 becomes 359.7.
            val normalizedAz = if (az < 0) az + 360.0 else az
            return DistoXLegPacket(
                seqByte = 0,
                azimuthDeg = normalizedAz,
                clinoDeg = pte,
                rollDeg = 0.0,
                lengthM = dist,
            )
        }
        return null
    }
}
