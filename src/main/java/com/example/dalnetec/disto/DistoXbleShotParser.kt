/*
 * Turns one 17-byte DistoXBLE notification frame into a DistoXLegPacket and its ack byte. The head
 * must be 0x01 or 0x02, bytes 1 to 8 form a DistoX data sub-packet, and the remaining bytes are
 * not read.
 */
package com.example.dalnetec.disto

/** Decodes DistoXBLE shot frames. */
object DistoXbleShotParser {
    /** Size of a shot frame (head + 8-byte sub-packet + rest). */
    const val FRAME_LEN: Int = 17

    /** Size of the data sub-packet. */
    const val SUBPACKET_LEN: Int = 8

    private const val FRAME_HEAD_DATA: Int = 0x01
    private const val FRAME_HEAD_G: Int = 0x02
    private const val SUB_TYPE_DATA: Int = 0x01

    fun tryParseMeasureFrame(frame: ByteArray): Pair<DistoXLegPacket, Byte>? {
        if (frame.size < FRAME_LEN) return null
        val head = frame[0].toInt() and 0xFF
        when (head) {
            FRAME_HEAD_DATA, FRAME_HEAD_G -> {}
            else -> return null
        }
        val sub = frame.copyOfRange(1, 1 + SUBPACKET_LEN)
        val leg = parseDataSubPacket(sub) ?: return null
        // The ack echoes bit 0x80 of the sub-packet head, giving 0x55 or 0xD5.
        val ackByte = ((0x55) or (sub[0].toInt() and 0x80)).toByte()
        return leg to ackByte
    }

    fun parseDataSubPacket(buffer: ByteArray): DistoXLegPacket? {
        if (buffer.size < SUBPACKET_LEN) return null
        val b0 = buffer[0].toInt() and 0xFF
        val type = b0 and 0x3F
        if (type != SUB_TYPE_DATA) return null

        var d = u16(buffer[2], buffer[1])
        d += (b0 and 0x40) * 1024
        // Bit 0x40 of the head adds 65536; below 99999 the value is millimetres, above it
        // centimetres past 100 m, so 100250 gives 102.5 m.
        val len = if (d < 99999) d.toDouble() / 1000.0 else 100.0 + (d - 100000).toDouble() / 100.0

        val rawAz = u16(buffer[4], buffer[3])
        // One full turn is 65536, so raw 16384 gives an azimuth of 90°.
        val azm = rawAz * 180.0 / 32768.0

        val rawClino = u16(buffer[6], buffer[5])
        // Raw values from 32768 up are negative: 49152 gives (65536 - 49152) × -90 / 16384 = -90°.
        val cli = if (rawClino >= 32768) {
            (65536.0 - rawClino) * -90.0 / 16384.0
        } else {
            rawClino * 90.0 / 16384.0
        }

        val roll = (buffer[7].toInt() and 0xFF) * 180.0 / 128.0

        if (len.isNaN() || azm.isNaN() || cli.isNaN()) return null
        return DistoXLegPacket(
            seqByte = (buffer[0].toInt() and 0x80),
            azimuthDeg = azm,
            clinoDeg = cli,
            rollDeg = roll,
            lengthM = len,
        )
    }

    private fun u16(hi: Byte, lo: Byte): Int =
        (((hi.toInt() and 0xFF) shl 8) or (lo.toInt() and 0xFF))
}
