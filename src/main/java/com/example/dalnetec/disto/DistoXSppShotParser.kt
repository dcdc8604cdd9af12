package com.example.dalnetec.disto

/**
 * Decodes the 8-byte DistoX packets received over SPP.
 */
object DistoXSppShotParser {
    internal const val PACKET_REPLY = 0x38
    internal const val PACKET_DATA = 1
    internal const val PACKET_G = 2
    internal const val PACKET_M = 3
    internal const val PACKET_VECTOR = 4

    /** Length of an SPP packet. */
    const val PACKET_LEN = 8

    fun packetType(buffer: ByteArray): Int? {
        if (buffer.size < PACKET_LEN) return null
        // Only the low 6 bits give the type. Bit 0x40 extends the length and bit 0x80 feeds the
        // ack.
        return buffer[0].toInt() and 0x3F
    }

    fun isKnownFrame(buffer: ByteArray): Boolean =
        when (packetType(buffer)) {
            PACKET_DATA, PACKET_G, PACKET_M, PACKET_VECTOR, PACKET_REPLY -> true
            else -> false
        }

    fun formatHex(buffer: ByteArray): String =
        buffer.joinToString(separator = " ") { "%02x".format(it.toInt() and 0xFF) }

    /**
     * Decodes an 8-byte data packet. With `isA3`, the length is always read in millimetres.
     */
    fun parseDataPacket(
        buffer: ByteArray,
        isA3: Boolean,
    ): DistoXLegPacket? {
        if (buffer.size < PACKET_LEN) return null
        if (packetType(buffer) != PACKET_DATA) return null

        // Bytes 1–2 form a little-endian 16-bit value. Head bit 0x40 adds 65536, giving 17 bits.
        var d = (buffer[2].unsigned() shl 8) or buffer[1].unsigned()
        d += (buffer[0].toInt() and 0x40) * 1024
        val len =
            if (isA3 || d < 99999) {
                d.toDouble() / 1000.0
            } else {
                100.0 + (d - 100000).toDouble() / 100.0
            }

        val rawAz = (buffer[4].unsigned() shl 8) or buffer[3].unsigned()
        // The full 16-bit range maps to 0–360°, so 16384 → 90.
        val azimuth = rawAz * 180.0 / 32768.0

        val rawClino = (buffer[6].unsigned() shl 8) or buffer[5].unsigned()
        // Raw values of 32768 and up are negative. For example, 49152 → −90 and 16384 → +90.
        val clino =
            if (rawClino >= 32768) {
                (65536.0 - rawClino) * -90.0 / 16384.0
            } else {
                rawClino * 90.0 / 16384.0
            }

        // A 0–255 byte maps to 0–358.6°, and 128 → 180.
        val roll = buffer[7].unsigned() * 180.0 / 128.0

        if (len.isNaN() || azimuth.isNaN() || clino.isNaN()) return null
        // seqByte keeps header bit 0x80, the sequence bit that the ack echoes, so it is 0 or 0x80.
        return DistoXLegPacket(
            seqByte = buffer[0].toInt() and 0x80,
            azimuthDeg = azimuth,
            clinoDeg = clino,
            rollDeg = roll,
            lengthM = len,
        )
    }

    /** Acknowledgement byte: 0x55 combined with bit 0x80 of the packet head. */
    fun ackByte(packetHead: Byte): Byte = (0x55 or (packetHead.toInt() and 0x80)).toByte()

    private fun Byte.unsigned(): Int = toInt() and 0xFF
}
