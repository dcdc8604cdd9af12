package com.example.dalnetec.disto

import java.util.UUID

// ── BRIC4/BRIC5 UUIDs ─────────────────────────────────────────────────────────

// Measurement service
private val UUID_MEAS_SVC  = UUID.fromString("000058d0-0000-1000-8000-00805f9b34fb")
/**
 * Primary and metadata characteristics of the measurement service.
 */
private val UUID_MEAS_PRIM = UUID.fromString("000058d1-0000-1000-8000-00805f9b34fb")
private val UUID_MEAS_META = UUID.fromString("000058d2-0000-1000-8000-00805f9b34fb")

// Control service
private val UUID_CTRL_SVC  = UUID.fromString("000058e0-0000-1000-8000-00805f9b34fb")
/**
 * Characteristic of the control service.
 */
private val UUID_CTRL_CHRT = UUID.fromString("000058e1-0000-1000-8000-00805f9b34fb")

/**
 * Standard descriptor written to switch notifications on.
 */
private val UUID_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * Four fixed bytes, so no charset conversion is involved.
 */
private val COMMAND_SHOT_PAYLOAD: ByteArray = byteArrayOf(0x73, 0x68, 0x6F, 0x74) // "shot"
