/*
 * Finds nearby or paired field devices of a requested kind. The SPP kind reads the adapter's
 * bonded list, NONE yields nothing, and every other kind runs a timed BLE scan on the IO
 * dispatcher. Both paths filter names through FieldDeviceScanProfiles and return
 * DiscoveredFieldDevice lists. Bonded results are sorted by name with rssi 0, and scanned results
 * are sorted strongest signal first. A missing profile, permission, adapter or scanner gives an
 * empty list rather than an error.
 */
package com.example.dalnetec.disto

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid

import com.example.dalnetec.data.SurveyFieldDeviceKind

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * BLE advertisement scan for field devices and bonded SPP lookup for Disto X310-A3.
 */
object FieldDeviceBleScanner {

    /** Discovers field devices of the given kind on the IO dispatcher. */
    suspend fun discover(
        context: Context,
        kind: SurveyFieldDeviceKind,
        scanTimeoutMs: Long = 10_000L
    ): List<DiscoveredFieldDevice> = withContext(Dispatchers.IO) {
        when (kind) {
            SurveyFieldDeviceKind.DISTO_X310_A3_SPP -> listBondedSpp(context)
            SurveyFieldDeviceKind.NONE -> emptyList()
            else -> scanBle(context, kind, scanTimeoutMs)
        }
    }

    /** Bonded Disto X310-A3 SPP peers. */
    fun listBondedSpp(context: Context): List<DiscoveredFieldDevice> {
        val profile = FieldDeviceScanProfiles.forKind(SurveyFieldDeviceKind.DISTO_X310_A3_SPP) ?: return emptyList()
        if (!FieldDeviceSupport.hasAllPermissions(context, SurveyFieldDeviceKind.DISTO_X310_A3_SPP)) {
            return emptyList()
        }
        val adapter = bluetoothAdapter(context) ?: return emptyList()
        // Reading bondedDevices can throw SecurityException or return null, and both cases become
        // an empty set so the mapping below always has input.
        val bonded = try {
            adapter.bondedDevices
        } catch (e: SecurityException) {
            emptySet()
        } ?: emptySet<BluetoothDevice>()
        // Bonded lookup measures no signal, so rssi is fixed at 0. Lowercasing with Locale.ROOT
        // makes the order case-insensitive and the same on any device locale.
        return bonded
            .mapNotNull { device -> device.toDiscovered(rssi = 0, profile) }
            .sortedBy { it.displayName.lowercase(Locale.ROOT) }
    }

    private fun scanBle(
        context: Context,
        kind: SurveyFieldDeviceKind,
        scanTimeoutMs: Long
    ): List<DiscoveredFieldDevice> {
        val profile = FieldDeviceScanProfiles.forKind(kind) ?: return emptyList()
        if (!FieldDeviceSupport.hasAllPermissions(context, kind)) {
            return emptyList()
        }
        val appContext = context.applicationContext
        val adapter = bluetoothAdapter(appContext) ?: return emptyList()
        if (!adapter.isEnabled) return emptyList()
        val scanner = adapter.bluetoothLeScanner ?: return emptyList()

        // Holds, per address, the device and its strongest rssi seen so far. The maps are
        // concurrent because scan callbacks arrive on another thread than the one blocked on the
        // latch.
        val found = ConcurrentHashMap<String, Pair<BluetoothDevice, Int>>()
        val advertisedNames = ConcurrentHashMap<String, String>()
        val done = CountDownLatch(1)
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val device = result.device ?: return
                val address = device.address ?: return
                val name = device.deviceName(result)
                if (!FieldDeviceScanProfiles.acceptsAdvertisedName(name, profile)) return
                // Only the first accepted name per address is kept, and the address stands in when
                // the advertisement carried no name.
                advertisedNames.putIfAbsent(address, name ?: address)
                val rssi = result.rssi
                // Keeps the higher reading: -70 then -60 stores -60, while -50 then -80 keeps -50.
                found.compute(address) { _, existing ->
                    if (existing == null || rssi > existing.second) device to rssi else existing
                }
            }

            // Releases the latch early so the caller returns with whatever was gathered instead of
            // waiting out the timeout.
            override fun onScanFailed(errorCode: Int) {
                done.countDown()
            }
        }

        // With a service UUID the scan is filtered by that service and uses low-latency mode;
        // without one the scan is unfiltered with default settings, relying on the name check in
        // the callback.
        val filters = profile.serviceUuid?.let { uuid ->
            listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(uuid)).build())
        }
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        if (filters != null) {
            scanner.startScan(filters, settings, callback)
        } else {
            scanner.startScan(callback)
        }
        // Blocks this IO thread. The latch is only counted down on failure, so a working scan
        // always lasts the full timeout.
        done.await(scanTimeoutMs, TimeUnit.MILLISECONDS)
        try {
            scanner.stopScan(callback)
        } catch (e: Exception) {
            // Ignore if scan already stopped.
        }

        return found.map { (address, pair) ->
            val (device, rssi) = pair
            // Name priority is the advertised name, then the device's own name, then the address.
            val displayName = advertisedNames[address]
                ?: device.deviceName(result = null)
                ?: address
            DiscoveredFieldDevice(
                address = address,
                displayName = displayName,
                rssi = rssi
            )
        }.sortedByDescending { it.rssi }
    }

    /**
     * Returns null when the profile rejects the name or the device has no address.
     */
    private fun BluetoothDevice.toDiscovered(
        rssi: Int,
        profile: FieldDeviceScanProfile
    ): DiscoveredFieldDevice? {
        val name = deviceName(null)
        if (!FieldDeviceScanProfiles.acceptsBondedDevice(name, profile)) return null
        val address = this.address ?: return null
        return DiscoveredFieldDevice(
            address = address,
            displayName = name ?: address,
            rssi = rssi
        )
    }

    /**
     * Reading name can throw SecurityException when the connect permission is missing; the scan
     * record's advertised name is then the only source, and it is null for bonded lookups.
     */
    private fun BluetoothDevice.deviceName(result: ScanResult?): String? {
        return try {
            name ?: result?.scanRecord?.deviceName
        } catch (e: SecurityException) {
            result?.scanRecord?.deviceName
        }
    }

    /**
     * Null when the service is not a BluetoothManager or the device has no adapter.
     */
    private fun bluetoothAdapter(context: Context): BluetoothAdapter? {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return manager?.adapter
    }
}
