package com.example.dalnetec.disto

import java.util.UUID

// ── Disto BLE UUIDs ───────────────────────────────────────────────────────────

private val UUID_SVC  = UUID.fromString("137c4435-8a64-4bcb-93f1-3792c6bdc965")
/**
 * LEG and CMD differ only in the last digit.
 */
private val UUID_LEG  = UUID.fromString("137c4435-8a64-4bcb-93f1-3792c6bdc968")
private val UUID_CMD  = UUID.fromString("137c4435-8a64-4bcb-93f1-3792c6bdc967")
/**
 * Standard descriptor written to switch notifications on.
 */
private val UUID_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
