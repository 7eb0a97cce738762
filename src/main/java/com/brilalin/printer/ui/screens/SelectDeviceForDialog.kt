/*
 * Callback that writes its own device into a shared mutable state, so readers of that state see
 * the new selection.
 */
package com.brilalin.printer.ui.screens

import androidx.compose.runtime.MutableState
import com.brilalin.printer.domain.model.BluetoothDeviceInfo

internal class SelectDeviceForDialog(
    private val device: BluetoothDeviceInfo,
    private val selectedDeviceForDialog: MutableState<BluetoothDeviceInfo?>
) : (() -> Unit) {
    override fun invoke() {
        selectedDeviceForDialog.value = device
    }
}
