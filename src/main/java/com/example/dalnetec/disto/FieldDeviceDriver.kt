/*
 * Contract for each field-device driver: it reports its kind, prepares a connection (optionally to
 * one address), returning null on success or an error, waits for the next leg packet within a
 * timeout with an optional shot trigger, and disconnects.
 */
package com.example.dalnetec.disto

import android.content.Context

import com.example.dalnetec.data.SurveyFieldDeviceKind

interface FieldDeviceDriver {
    val kind: SurveyFieldDeviceKind
    fun isReady(): Boolean

    suspend fun prepare(context: Context, deviceAddress: String? = null): FieldDeviceError?

    suspend fun awaitNextLegPacket(
        context: Context,
        timeoutMs: Long,
        triggerShot: Boolean,
        deviceAddress: String? = null
    ): FieldDevicePacketResult

    fun disconnect()
}
