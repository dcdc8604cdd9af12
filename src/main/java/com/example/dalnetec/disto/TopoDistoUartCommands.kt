/*
 * Single-byte UART commands to measure and switch the laser on or off; MEASURE is the same byte as
 * TAKE_SHOT.
 */
package com.example.dalnetec.disto

object TopoDistoUartCommands {
    const val MEASURE: Byte = '8'.code.toByte()
    const val LASER_ON: Byte = '6'.code.toByte()
    const val LASER_OFF: Byte = '7'.code.toByte()
}
