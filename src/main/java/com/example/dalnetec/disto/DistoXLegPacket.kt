package com.example.dalnetec.disto

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Decoded DistoX shot: sequence byte, azimuth, clino, roll (degrees) and length (metres).
 */
data class DistoXLegPacket(
    val seqByte: Int,
    val azimuthDeg: Double,
    val clinoDeg: Double,
    val rollDeg: Double,
    val lengthM: Double,
)

/** ACK byte of a shot (even sequence → 0x55, odd → 0x56). */
fun DistoXLegPacket.ackByte(): Byte = if ((seqByte and 0x01) == 0) TopoDistoCommands.ACK0 else TopoDistoCommands.ACK1

/**
 * Decodes a 17-byte frame: 1 sequence byte then 4 × little-endian `float`
 * in the order AZM, CLI, ROL, LEN.
 */
fun parseDistoXLeg17(data: ByteArray): DistoXLegPacket? {
    /**
     * Shorter frames are rejected. Longer ones are read only up to byte 17.
     */
    if (data.size < 17) return null
    val bb = ByteBuffer.wrap(data, 0, 17).order(ByteOrder.LITTLE_ENDIAN)
    val seq = bb.get().toInt() and 0xFF
    val azm = bb.float.toDouble()
    val cli = bb.float.toDouble()
    val rol = bb.float.toDouble()
    val len = bb.float.toDouble()
    /**
     * Roll may be NaN. Only azimuth, clino and length are checked.
     */
    if (azm.isNaN() || cli.isNaN() || len.isNaN()) return null
    return DistoXLegPacket(seq, azm, cli, rol, len)
}

/**
 * Comma separators give French-style field text whatever the device locale is.
 */
private val angleSymbols = DecimalFormatSymbols(Locale.FRANCE).apply { decimalSeparator = ',' }
private val measureSymbols = DecimalFormatSymbols(Locale.FRANCE).apply { decimalSeparator = ',' }
/**
 * One decimal for angles and two for lengths, for example 12.34 → "12,3" and 3.456 → "3,46".
 */
private val angleFmt = DecimalFormat("#0.0", angleSymbols)
private val measureFmt = DecimalFormat("#0.00", measureSymbols)

fun formatDistoAngleForField(deg: Double): String = angleFmt.format(deg)

fun formatDistoLengthForField(meters: Double): String = measureFmt.format(meters)
