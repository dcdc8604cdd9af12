package com.example.dalnetec.disto

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Tir DistoX décodé : octet de séquence, azimut, clino, roulis (degrés) et longueur (mètres).
 */
data class DistoXLegPacket(
    val seqByte: Int,
    val azimuthDeg: Double,
    val clinoDeg: Double,
    val rollDeg: Double,
    val lengthM: Double,
)

/** Octet ACK d’un tir (séquence paire → 0x55, impaire → 0x56). */
fun DistoXLegPacket.ackByte(): Byte = if ((seqByte and 0x01) == 0) TopoDistoCommands.ACK0 else TopoDistoCommands.ACK1

/**
 * Décodage d’une trame 17 octets : 1 octet de séquence puis 4 × `float` little-endian
 * dans l’ordre AZM, CLI, ROL, LEN.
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
