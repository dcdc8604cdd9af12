/*
 * Decodes one 64-byte Cavway frame into a leg packet by byte position, scales the 16-bit angle
 * fields by ANGLE_SCALE and derives the byte that acknowledges a frame.
 */
package com.example.dalnetec.disto

/** Parser for the Cavway X1 XBLE 64-byte notify packet family. */
object CavwayShotParser {
    const val PACKET_SIZE = 64

    private const val ANGLE_SCALE = 0.0054931640625

    fun toLaserMeters(b: ByteArray): Double {
        val mmLsb = u16(b[4], b[3])
        // Example: bytes 2 to 4 equal to 0x00, 0x10, 0x27 give 0x2710 = 10000, so 10.0 m; each
        // unit of byte 2 adds 65,536.
        val count = mmLsb + (b[2].toInt() and 0xFF) * 65536.0
        return count / 1000.0
    }

    fun toAzimuthDeg(b: ByteArray): Double = u16(b[6], b[5]) * ANGLE_SCALE

    /**
     * Clino is signed, so 0xFFFF becomes −1 before scaling, while azimuth and roll stay unsigned.
     */
    fun toClinoDeg(b: ByteArray): Double = s16(b[8], b[7]) * ANGLE_SCALE

    fun toRollDeg(b: ByteArray): Double = u16(b[10], b[9]) * ANGLE_SCALE

    fun toLegPacket(b: ByteArray): DistoXLegPacket? {
        if (b.size < PACKET_SIZE) return null
        if ((b[0].toInt() and 0xFF) != 0x01) return null
        val dist = toLaserMeters(b)
        val az = toAzimuthDeg(b)
        val clino = toClinoDeg(b)
        val roll = toRollDeg(b)
        if (dist.isNaN() || az.isNaN() || clino.isNaN()) return null
        return DistoXLegPacket(
            seqByte = b[0].toInt() and 0xFF,
            azimuthDeg = az,
            clinoDeg = clino,
            rollDeg = roll,
            lengthM = dist
        )
    }

    /**
     * ORs 0x55 into byte 1; for example 0x80 gives 0xD5 and 0x01 gives 0x55.
     */
    fun ackCommandByte(packetByte1: Byte): Byte = (packetByte1.toInt() and 0xFF or 0x55).toByte()

    private fun u16(hi: Byte, lo: Byte): Int =
        ((hi.toInt() and 0xFF) shl 8) or (lo.toInt() and 0xFF)

    private fun s16(hi: Byte, lo: Byte): Int {
        val u = u16(hi, lo)
        return if (u >= 0x8000) u - 0x10000 else u
    }
}
