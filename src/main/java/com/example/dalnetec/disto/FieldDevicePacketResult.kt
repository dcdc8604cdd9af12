package com.example.dalnetec.disto

/**
 * Outcome of a single packet receive/parse: either a [packet] or an [error].
 */
data class FieldDevicePacketResult(
    val packet: DistoXLegPacket? = null,
    val error: FieldDeviceError? = null,
) {
    /**
     * A result carrying both a packet and an error counts as a failure.
     */
    val isSuccess: Boolean get() = packet != null && error == null
}
