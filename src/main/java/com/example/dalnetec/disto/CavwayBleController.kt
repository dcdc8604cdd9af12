package com.example.dalnetec.disto

import java.util.UUID

// ── Cavway UUIDs ───────────────────────────────────────────────────────────────

private val UUID_CAVWAY_SVC = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")

/**
 * RX uses the ...0003 UUID and TX the ...0002 one, so keep that pairing.
 */
private val UUID_CAVWAY_RX  = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
private val UUID_CAVWAY_TX  = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")

private val UUID_CCCD       = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
