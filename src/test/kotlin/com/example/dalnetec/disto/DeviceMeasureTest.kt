/*
 * Tests the measuring path from scan to leg for each supported field-device kind, and the byte and
 * float frame parsers behind it. DeviceStandIn puts each instrument in range under its name and
 * address and records the events it sees, including acks. The tests then call MeasurementGateway
 * in order: discover, connect, then await a leg. Connections, the session error and DeviceStandIn
 * are shared across tests, so tearDown clears all three after each one. The parser test builds
 * frames byte by byte and checks the decoded length, angles, sequence bits and ack bytes, and
 * which frames are rejected.
 */
package com.example.dalnetec.disto

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.dalnetec.data.SurveyFieldDeviceKind
import com.example.dalnetec.data.SurveyFieldDeviceKind.BRIC_4_5
import com.example.dalnetec.data.SurveyFieldDeviceKind.CAVWAY_X1_XBLE
import com.example.dalnetec.data.SurveyFieldDeviceKind.DISTO_X310_A3_SPP
import com.example.dalnetec.data.SurveyFieldDeviceKind.DISTO_XBLE_UART
import com.example.dalnetec.data.SurveyFieldDeviceKind.DISTO_X_BLE
import com.example.dalnetec.data.SurveyFieldDeviceKind.SAP_5
import com.example.dalnetec.data.SurveyFieldDeviceKind.SAP_6
import com.example.dalnetec.data.setSurveyFieldDeviceKind
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.DeviceStandIn
import stubs.DeviceStandIn.Shot

/**
 * Robolectric runs the Android Bluetooth calls on the JVM, and the Rfcomm shadow answers the
 * classic SPP sockets.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceStandIn.Rfcomm::class])
class DeviceMeasureTest {
    /**
     * The Bluetooth permissions are granted when the context is first fetched, so every gateway
     * call in the tests already has them.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>().also {
        shadowOf(it).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    }

    /**
     * The connections, the session error and the DeviceStandIn events are shared across tests, so
     * each test resets them to start disconnected and error-free.
     */
    @After
    fun tearDown() {
        disconnectAllFieldDevices()
        FieldDeviceSessionStatus.clearError()
        DeviceStandIn.reset()
    }

    /**
     * Each kind has its own advertised name, and the scan must report it exactly, paired with the
     * address the test assigns.
     */
    private val names = mapOf(
        DISTO_X_BLE to "DistoX-2211", SAP_6 to "SAP6_0042", SAP_5 to "SAP5_0017", DISTO_XBLE_UART to "DistoXBLE-3412",
        BRIC_4_5 to "BRIC5_0456", CAVWAY_X1_XBLE to "CavwayX1-0078", DISTO_X310_A3_SPP to "DistoX-3021",
    )

    @Test
    fun eachKindIsFoundConnectedAndMeasuresThroughTheGateway() = runBlocking {
        // One shot serves every kind, so each device must turn the same values back into a leg
        // within the tolerances below.
        val shot = Shot(length = 12.345, azimuth = 123.45, clino = -5.67, roll = 90.0)
        DeviceStandIn.measure(shot)
        names.entries.forEachIndexed { i, (kind, name) ->
            val address = "00:11:22:33:44:%02X".format(i)
            DeviceStandIn.inRange(app, kind, name, address)
            app.setSurveyFieldDeviceKind(kind)
            // The scan is asked for the current kind only and must find exactly the one device
            // just put in range.
            val found = MeasurementGateway.discoverDevices(app, kind, scanTimeoutMs = 300)
            assertEquals("$kind scan", listOf(address to name), found.map { it.address to it.displayName })
            // A null result from connectToDevice means the connection succeeded.
            assertNull("$kind connect", MeasurementGateway.connectToDevice(app, kind, address))
            // Waits up to 5 s for the next leg on the connection just made; the packet is read
            // only after the error is checked to be null.
            val result = MeasurementGateway.awaitNextLegPacket(app, timeoutMs = 5_000)
            assertNull("$kind error", result.error)
            val leg = result.packet!!
            // Length is allowed about 1 mm of error, the angles 0.01°, and roll a much wider 0.8°.
            assertEquals("$kind length", shot.length, leg.lengthM, 0.0011)
            assertEquals("$kind azimuth", shot.azimuth, leg.azimuthDeg, 0.01)
            assertEquals("$kind clino", shot.clino, leg.clinoDeg, 0.01)
            assertEquals("$kind roll", shot.roll, leg.rollDeg, 0.8)
            // For every kind except BRIC_4_5, the instrument must report that it received an "ok"
            // ack for the shot.
            if (kind != BRIC_4_5) waitFor("$kind ack ok")
        }
    }

    /**
     * Polls every 50 ms for up to 2 s, because the ack reaches DeviceStandIn on another thread
     * after the leg is delivered; a failure lists every event recorded.
     */
    private fun waitFor(event: String) {
        val end = System.currentTimeMillis() + 2_000
        while (event !in DeviceStandIn.events && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue("${DeviceStandIn.events}", event in DeviceStandIn.events)
    }

    @Test
    fun anSppLinkTheInstrumentDropsIsNoLongerReady() = runBlocking {
        DeviceStandIn.inRange(app, DISTO_X310_A3_SPP, "DistoX-3021", "00:11:22:33:44:55")
        app.setSurveyFieldDeviceKind(DISTO_X310_A3_SPP)
        assertNull(MeasurementGateway.connectToDevice(app, DISTO_X310_A3_SPP, "00:11:22:33:44:55"))
        // The SPP session counts as ready right after the connect succeeds.
        assertTrue(MeasurementGateway.isSessionReady(app, DISTO_X310_A3_SPP))
        // The instrument switches off: the reader meets the end of the stream, so the next request reconnects.
        DeviceStandIn.switchOff()
        // Readiness is dropped asynchronously by the reader, so the test polls for up to 2 s
        // before asserting it.
        val end = System.currentTimeMillis() + 2_000
        while (MeasurementGateway.isSessionReady(app, DISTO_X310_A3_SPP) && System.currentTimeMillis() < end) Thread.sleep(50)
        assertFalse(MeasurementGateway.isSessionReady(app, DISTO_X310_A3_SPP))
    }

    @Test
    fun parsersFollowTheirFrameRules() {
        // Each Int is truncated to a byte, so 0xA0 becomes -96 and the hex values can be written
        // as they appear on the wire.
        fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
        // DistoX 8-byte packet: type in the low 6 bits, 0x40 = 17th length bit, 0x80 = sequence bit echoed in the ack.
        val spp = DistoXSppShotParser.parseDataPacket(b(0x41, 0xA0, 0x86, 0x00, 0x40, 0x00, 0xC0, 0x80), isA3 = false)!!
        assertEquals(100.0, spp.lengthM, 1e-9) // 65536 + 34464 = 100000: past 99999 it counts 100 m + cm
        assertEquals(90.0, spp.azimuthDeg, 1e-9)
        assertEquals(-90.0, spp.clinoDeg, 1e-9)
        assertEquals(180.0, spp.rollDeg, 1e-9)
        // The same bytes decode to 105.0 m without the A3 flag and to 100.5 m with it, so isA3
        // changes how length is read.
        assertEquals(105.0, DistoXSppShotParser.parseDataPacket(b(0x41, 0x94, 0x88, 0, 0, 0, 0, 0), isA3 = false)!!.lengthM, 1e-9)
        assertEquals(100.5, DistoXSppShotParser.parseDataPacket(b(0x41, 0x94, 0x88, 0, 0, 0, 0, 0), isA3 = true)!!.lengthM, 1e-9)
        // A type of 0x02 in the low 6 bits is not a data packet, so the parser returns null.
        assertNull(DistoXSppShotParser.parseDataPacket(b(0x02, 0, 0, 0, 0, 0, 0, 0), isA3 = false))
        // The sequence bit 0x80 tells a new shot from a repeated one, in the SPP and SAP5 8-byte packets.
        for (head in listOf(0x01, 0x81)) {
            val packet = b(head, 1, 0, 0, 0, 0, 0, 0)
            // With head 0x01 both parsers report sequence 0; with head 0x81 both report 0x80.
            assertEquals(List(2) { head and 0x80 }, listOf(DistoXSppShotParser.parseDataPacket(packet, isA3 = false)!!.seqByte,
                Sap5ShotParser.parseDataPacket(packet)!!.seqByte))
        }
        // The ack keeps the sequence bit and sets 0x55: 0x01 gives 0x55, and 0x81 gives 0xD5.
        assertEquals(0x55.toByte(), DistoXSppShotParser.ackByte(0x01))
        assertEquals(0xD5.toByte(), DistoXSppShotParser.ackByte(0x81.toByte()))
        // SAP5: no 99999 rule; the 0x40 bit is dropped when byte 2 has its top bit set.
        assertEquals(65.536 + 1.0, Sap5ShotParser.parseDataPacket(b(0x41, 0xE8, 0x03, 0, 0, 0, 0, 0))!!.lengthM, 1e-9)
        // 0x00, 0x80 is 32768 mm, and the 0x40 bit in the head is ignored here because byte 2's
        // top bit is set.
        assertEquals(32.768, Sap5ShotParser.parseDataPacket(b(0x41, 0x00, 0x80, 0, 0, 0, 0, 0))!!.lengthM, 1e-9)
        // DistoXBLE 17-byte frame: head 0x01 or 0x02, then the 8-byte packet; ack from its 0x80 bit.
        val xble = b(0x01, 0x81, 0xE8, 0x03, 0, 0, 0, 0, 0) + ByteArray(8)
        // The inner packet's length bytes 0xE8, 0x03 give 1000 mm, which is 1.0 m.
        assertEquals(1.0, DistoXbleShotParser.tryParseMeasureFrame(xble)!!.first.lengthM, 1e-9)
        // The frame's inner sequence byte 0x81 yields the ack 0xD5.
        assertEquals(0xD5.toByte(), DistoXbleShotParser.tryParseMeasureFrame(xble)!!.second)
        // A head byte of 0x03 rejects the frame.
        assertNull(DistoXbleShotParser.tryParseMeasureFrame(b(0x03) + xble.copyOfRange(1, 17)))
        // A frame one byte short of 17 is rejected.
        assertNull(DistoXbleShotParser.tryParseMeasureFrame(xble.copyOf(16)))
        // Cavway 64-byte packet: 24-bit mm, angles 360/65536 with a signed clino; ack = byte 1 | 0x55.
        val cavway = b(0x01, 0x80, 0x01, 0x10, 0x27, 0x00, 0x40, 0x00, 0xC0, 0x00, 0x80) + ByteArray(53)
        val leg = CavwayShotParser.toLegPacket(cavway)!!
        // 0x01 in byte 2 counts 65536 mm, and 0x10, 0x27 is 10000 mm, giving 75536 mm, which is
        // 75.536 m.
        assertEquals(75.536, leg.lengthM, 1e-9)
        // 0x00, 0x40 is 16384 of 65536, which is 90°.
        assertEquals(90.0, leg.azimuthDeg, 1e-9)
        // 0x00, 0xC0 read as signed is -16384, which is -90°.
        assertEquals(-90.0, leg.clinoDeg, 1e-9)
        // 0x00, 0x80 is 32768, which is 180°.
        assertEquals(180.0, leg.rollDeg, 1e-9)
        // cavway[1] is 0x80, and 0x80 | 0x55 is 0xD5.
        assertEquals(0xD5.toByte(), CavwayShotParser.ackCommandByte(cavway[1]))
        // A packet one byte short of 64 is rejected.
        assertNull(CavwayShotParser.toLegPacket(cavway.copyOf(63)))
        // DistoX BLE / SAP6 17-byte float frame: sequence then AZM, CLI, ROL, LEN; even sequence acked 'U', odd 'V'.
        val floats = java.nio.ByteBuffer.allocate(17).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put(3).putFloat(10f).putFloat(-2f).putFloat(Float.NaN).putFloat(4.5f).array()
        val leg17 = parseDistoXLeg17(floats)!!
        // Roll is left out of the check because a NaN roll is accepted and decoded as given.
        assertEquals(listOf(10.0, -2.0, 4.5), listOf(leg17.azimuthDeg, leg17.clinoDeg, leg17.lengthM))
        // Sequence 3 is odd, so the ack is 'V'; the copy with sequence 2 is acked 'U'.
        assertEquals('V'.code.toByte(), leg17.ackByte())
        assertEquals('U'.code.toByte(), leg17.copy(seqByte = 2).ackByte())
        // A frame one byte short of 17 is rejected.
        assertNull(parseDistoXLeg17(floats.copyOf(16)))
        // Bytes 1 to 4 become the IEEE 754 quiet-NaN pattern 0x7FC00000, so the azimuth is NaN,
        // and unlike a NaN roll this makes the frame fail.
        assertNull(parseDistoXLeg17(floats.copyOf().also { it[1] = 0; it[2] = 0; it[3] = 0xC0.toByte(); it[4] = 0x7F }))
    }
}
