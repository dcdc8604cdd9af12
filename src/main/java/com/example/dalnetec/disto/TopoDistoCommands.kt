package com.example.dalnetec.disto

/** One-byte commands sent to the TopoDisto device. */
object TopoDistoCommands {
    /**
     * Same byte as TopoDistoUartCommands.MEASURE, since both are the character '8'.
     */
    const val TAKE_SHOT: Byte = '8'.code.toByte()

    const val ACK1: Byte = 'V'.code.toByte()

    const val ACK0: Byte = 'U'.code.toByte()
}
