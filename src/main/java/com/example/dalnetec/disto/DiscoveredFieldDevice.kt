/*
 * Value record of a found device: address, shown name and signal strength.
 */
package com.example.dalnetec.disto

data class DiscoveredFieldDevice(
    val address: String,
    val displayName: String,
    val rssi: Int,
)
