/*
 * Wraps an activity-result launcher as a no-argument callback that requests both Bluetooth
 * permissions together.
 */
package com.brilalin.printer.ui.screens

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher

/**
 * Solicita los permisos BLUETOOTH_CONNECT y BLUETOOTH_SCAN.
 */
internal class BluetoothPermissionRequest(
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) : (() -> Unit) {
    override fun invoke() {
        // The result map arrives in the launcher's own registered callback.
        permissionLauncher.launch(
            arrayOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
            )
        )
    }
}
