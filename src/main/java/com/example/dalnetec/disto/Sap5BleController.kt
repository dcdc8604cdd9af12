package com.example.dalnetec.disto

import java.util.UUID

/**
 * This is the same Nordic UART service UUID the scan profiles use. RX and TX are its write and
 * notify characteristics.
 */
private val UUID_SAP5_SVC = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
private val UUID_SAP5_RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
private val UUID_SAP5_TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
/**
 * This is the standard descriptor written to enable TX notifications.
 */
private val UUID_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/** Advertised names starting with Shetland_ or SAP5_. */
val SAP5_NAME_REGEX: Regex = Regex("(?i)^(Shetland_|SAP5_)")
