package com.example.dalnetec.disto

/**
 * Parses one 8-byte SAP BLE data packet into a leg.
 */
object Sap5ShotParser {
    const val PACKET_LEN = 8

    private const val SUB_TYPE_DATA = 1

    /**
     * @param applyBit16Fix clears bit 0x40 of byte 0 when bit 0x80 of byte 2 is set.
     */
    fun parseDataPacket(buffer: ByteArray, applyBit16Fix: Boolean = true): DistoXLegPacket? {
        // Short buffers return null. Extra bytes past the eighth are ignored.
        if (buffer.size < PACKET_LEN) {
            return null
        }
        // The low 6 bits of byte 0 give the packet subtype, and only subtype 1 carries a shot.
        val subType = (buffer[0].toInt() and 0x3f)
        if (subType != SUB_TYPE_DATA) {
            return null
        }
        var byte0 = buffer[0]
        // Clear bit 0x40 of byte 0 when byte 2 has bit 0x80 set.
        if (applyBit16Fix && (buffer[2].toInt() and 0x80) == 0x80) {
            byte0 = (buffer[0].toInt() and 0xBF).toByte()
        }
        val intD = u16(buffer[2], buffer[1])
        val flag = (byte0.toInt() and 0x40)
        // The flag is 0 or 64, which adds 65536 mm. For example, intD 1500 gives 1.5 m, or 67.036
        // m with the flag set.
        val distM = (flag * 1024 + intD) / 1000.0
        // 32768 counts make 180°, so 16384 gives 90°.
        val azDeg = u16(buffer[4], buffer[3]) * 180.0 / 32768.0
        val incRaw = u16(buffer[6], buffer[5])
        // Values of 32768 and up are negative. For example, 49152 gives (65536-49152)*-90/16384 =
        // -90°.
        val incDeg = if (incRaw >= 32768) {
            (65536 - incRaw) * -90.0 / 16384.0
        } else {
            incRaw * 90.0 / 16384.0
        }
        // 128 counts make 180°, so 64 gives 90°.
        val rollDeg = (buffer[7].toInt() and 0xFF) * 180.0 / 128.0

        if (distM.isNaN() || azDeg.isNaN() || incDeg.isNaN()) {
            return null
        }
        // seqByte is the sequence bit 0x80 of the unmodified byte 0.
        return DistoXLegPacket(
            seqByte = (buffer[0].toInt() and 0x80),
            azimuthDeg = azDeg,
            clinoDeg = incDeg,
            rollDeg = rollDeg,
            lengthM = distM,
        )
    }

    /** 16-bit unsigned value from MSB and LSB. */
    private fun u16(hi: Byte, lo: Byte): Int {
        return ((hi.toInt() and 0xFF) shl 8) + (lo.toInt() and 0xFF)
    }
}
