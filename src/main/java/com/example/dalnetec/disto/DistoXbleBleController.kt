package com.example.dalnetec.disto

import java.util.UUID

// ──────────────────────────────────────────────────────────────────────────────
// UUIDs GATT — service UART DistoXBLE
// ──────────────────────────────────────────────────────────────────────────────

internal val UUID_XBLE_SVC: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
/**
 * These are named from the phone's side. RX is the characteristic the device notifies on and TX is
 * the one written to.
 */
internal val UUID_XBLE_RX: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
internal val UUID_XBLE_TX: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
/**
 * Standard descriptor 0x2902. Writing it enables notifications.
 */
internal val UUID_CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * Motif du nom d’advertising DistoXBLE (insensible à la casse).
 */
internal val DISTOXBLE_NAME: Regex = Regex("(?i)DistoXBLE")
