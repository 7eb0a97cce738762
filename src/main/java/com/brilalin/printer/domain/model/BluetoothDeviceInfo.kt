/*
 * Immutable record of a Bluetooth device's name, address and bonding state.
 */
package com.brilalin.printer.domain.model

data class BluetoothDeviceInfo(
    val name: String,
    val address: String,
    val isBonded: Boolean
)
