/*
 * Routes field measurement device work to a per-kind driver: scanning, connecting, readiness
 * checks and waiting for the next shot. The public methods that touch the session share one mutex,
 * and inside it they call prepareConnectionLocked. That helper resolves the kind, drops every open
 * field device connection, checks the driver and permissions, picks an address and asks the driver
 * to prepare. Outcomes go through publish, which either clears the shared session status or logs
 * and reports the error that lastError reads back.
 */
package com.example.dalnetec.disto

import android.content.Context
import com.example.dalnetec.data.SurveyFieldDeviceKind
import com.example.dalnetec.data.getSavedFieldDeviceAddress
import com.example.dalnetec.data.setSavedFieldDeviceAddress
import com.example.dalnetec.data.surveyFieldDeviceKindFlow
import com.example.dalnetec.util.AppFileLog
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Single entry point for field measurement devices.
 *
 * Session setup and shot retrieval are serialized through one mutex.
 */
object MeasurementGateway {

    /**
     * Reads the same flow that publish writes to via FieldDeviceSessionStatus.
     */
    val lastError: StateFlow<FieldDeviceError?> = FieldDeviceSessionStatus.lastError

    /**
     * kotlinx Mutex is not reentrant, so code already holding it must call prepareConnectionLocked
     * rather than prepareConnection, which would wait on itself forever.
     */
    private val sessionMutex = Mutex()

    private fun driver(kind: SurveyFieldDeviceKind): FieldDeviceDriver? =
        FieldDeviceDrivers.forKind(kind)

    /**
     * A null error means success and clears the status without logging; a non-null error is logged
     * by enum name under the "Disto" tag before being reported.
     */
    private fun publish(context: Context, error: FieldDeviceError?) {
        if (error == null) {
            FieldDeviceSessionStatus.clear()
        } else {
            AppFileLog.append(context, "Disto", error.name)
            FieldDeviceSessionStatus.report(error)
        }
    }

    suspend fun resolveDeviceAddress(context: Context, kind: SurveyFieldDeviceKind): String? =
        context.getSavedFieldDeviceAddress(kind)

    /**
     * False when no driver exists for the kind; otherwise the driver's own isReady answer.
     */
    fun isSessionReady(context: Context, kind: SurveyFieldDeviceKind): Boolean =
        driver(kind)?.isReady() == true

    suspend fun discoverDevices(
        context: Context,
        kind: SurveyFieldDeviceKind,
        scanTimeoutMs: Long = 10_000L
    ): List<DiscoveredFieldDevice> {
        val results = FieldDeviceBleScanner.discover(context, kind, scanTimeoutMs = scanTimeoutMs)
        // An empty result for NONE reports nothing, since no device is expected for that kind.
        if (results.isEmpty() && kind != SurveyFieldDeviceKind.NONE) {
            publish(context, FieldDeviceError.SCAN_EMPTY)
        }
        return results
    }

    suspend fun connectToDevice(
        context: Context,
        kind: SurveyFieldDeviceKind,
        address: String?
    ): FieldDeviceError? = sessionMutex.withLock {
        // Checked before saving, so no address is ever stored under NONE.
        if (kind == SurveyFieldDeviceKind.NONE) {
            val err = FieldDeviceError.DEVICE_KIND_NONE
            publish(context, err)
            return@withLock err
        }
        // The address is saved before preparing, so it is kept even if preparation fails; a null
        // address leaves the saved one in place for the helper to fall back on.
        address?.let { context.setSavedFieldDeviceAddress(kind, it) }
        prepareConnectionLocked(context, kind, address)
    }

    suspend fun ensureSessionReady(
        context: Context,
        kind: SurveyFieldDeviceKind? = null
    ): FieldDeviceError? = sessionMutex.withLock {
        // With no kind given, the current setting is read once from the kind flow.
        val resolvedKind = kind ?: context.surveyFieldDeviceKindFlow().first()
        if (resolvedKind == SurveyFieldDeviceKind.NONE) {
            val err = FieldDeviceError.DEVICE_KIND_NONE
            publish(context, err)
            return@withLock err
        }
        // The SPP DistoX is always reconnected even when its driver reports ready; other kinds
        // reuse a ready session and just clear the status.
        if (resolvedKind == SurveyFieldDeviceKind.DISTO_X310_A3_SPP || !isSessionReady(context, resolvedKind)) {
            return@withLock prepareConnectionLocked(context, resolvedKind)
        }
        publish(context, null)
        null
    }

    suspend fun awaitNextLegPacket(
        context: Context,
        timeoutMs: Long = 14_000L,
        triggerShot: Boolean = true
    ): FieldDevicePacketResult = sessionMutex.withLock {
        // The kind always comes from the stored setting, so a change there takes effect on the
        // next call.
        val kind = context.surveyFieldDeviceKindFlow().first()
        val deviceDriver = driver(kind) ?: run {
            publish(context, FieldDeviceError.DRIVER_UNAVAILABLE)
            return@withLock FieldDevicePacketResult(error = FieldDeviceError.DRIVER_UNAVAILABLE)
        }
        if (!FieldDeviceSupport.hasAllPermissions(context, kind)) {
            publish(context, FieldDeviceError.PERMISSION_DENIED)
            return@withLock FieldDevicePacketResult(error = FieldDeviceError.PERMISSION_DENIED)
        }
        AppFileLog.append(context, "Disto", "Attente visée ($kind)")
        var address = resolveDeviceAddress(context, kind)
        // Same reconnect rule as ensureSessionReady.
        if (kind == SurveyFieldDeviceKind.DISTO_X310_A3_SPP ||
            !isSessionReady(context, kind)
        ) {
            val prepError = prepareConnectionLocked(context, kind, address)
            if (prepError != null) {
                return@withLock FieldDevicePacketResult(error = prepError)
            }
            // The preparation may have found and saved a bonded address; the fetch uses it.
            address = resolveDeviceAddress(context, kind)
        }
        // The SPP DistoX waits at least 20 s: the default 14000 becomes 20000, while 30000 stays
        // 30000.
        val effectiveTimeout = when (kind) {
            SurveyFieldDeviceKind.DISTO_X310_A3_SPP ->
                timeoutMs.coerceAtLeast(20_000L)
            else -> timeoutMs
        }
        // A remote shot is sent only if the caller asks for one and the kind supports triggering
        // on fetch.
        val shouldTriggerShot =
            triggerShot && FieldDeviceSupport.triggersRemoteShotOnFetch(kind)
        val result = deviceDriver.awaitNextLegPacket(
            context,
            effectiveTimeout,
            shouldTriggerShot,
            address
        )
        when {
            result.isSuccess -> {
                // Relies on a successful result always carrying a packet; otherwise the !! throws
                // inside the lock.
                val pkt = result.packet!!
                AppFileLog.append(
                    context,
                    "Disto",
                    "Visée reçue az=${pkt.azimuthDeg} cl=${pkt.clinoDeg} dist=${pkt.lengthM}m"
                )
                publish(context, null)
            }
            else -> publish(context, result.error)
        }
        return@withLock result
    }

    suspend fun prepareConnection(
        context: Context,
        kind: SurveyFieldDeviceKind? = null,
        deviceAddress: String? = null
    ): FieldDeviceError? =
        sessionMutex.withLock {
            prepareConnectionLocked(context, kind, deviceAddress)
        }

    /**
     * Must only run while sessionMutex is held by the caller.
     */
    private suspend fun prepareConnectionLocked(
        context: Context,
        kind: SurveyFieldDeviceKind? = null,
        deviceAddress: String? = null
    ): FieldDeviceError? {
        val resolvedKind = kind ?: context.surveyFieldDeviceKindFlow().first()
        if (resolvedKind == SurveyFieldDeviceKind.NONE) {
            publish(context, FieldDeviceError.DEVICE_KIND_NONE)
            return FieldDeviceError.DEVICE_KIND_NONE
        }
        // Runs before the driver and permission checks, so any open session is dropped even when
        // those checks then fail.
        disconnectAllFieldDevices()
        val deviceDriver = driver(resolvedKind) ?: run {
            publish(context, FieldDeviceError.DRIVER_UNAVAILABLE)
            return FieldDeviceError.DRIVER_UNAVAILABLE
        }
        if (!FieldDeviceSupport.hasAllPermissions(context, resolvedKind)) {
            publish(context, FieldDeviceError.PERMISSION_DENIED)
            return FieldDeviceError.PERMISSION_DENIED
        }
        // An explicit address wins over the saved one for the kind.
        var address = deviceAddress ?: resolveDeviceAddress(context, resolvedKind)
        // Fall back to an already bonded DistoX and remember it for next time
        if (address.isNullOrBlank() && resolvedKind == SurveyFieldDeviceKind.DISTO_X310_A3_SPP) {
            address = SppDistoController.resolveBondedDistoAddress(context)
            address?.takeIf { it.isNotBlank() }?.let {
                context.setSavedFieldDeviceAddress(resolvedKind, it)
            }
        }
        // Null or blank after every fallback means nothing to connect to.
        if (address.isNullOrBlank()) {
            publish(context, FieldDeviceError.NO_DEVICE_SELECTED)
            return FieldDeviceError.NO_DEVICE_SELECTED
        }
        AppFileLog.append(context, "Disto", "Connexion $resolvedKind @ $address")
        // A null result from the driver means the session is ready; either way it is published and
        // returned.
        val error = deviceDriver.prepare(context, address)
        if (error == null) {
            AppFileLog.append(context, "Disto", "Session prête ($resolvedKind)")
        }
        publish(context, error)
        return error
    }
}
