package com.brilalin.printer.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brilalin.printer.domain.model.BluetoothDeviceInfo
import com.brilalin.printer.domain.model.PaperWidth

private val deviceAddress: (Any?) -> Any = { (it as BluetoothDeviceInfo).address }

/** Escáner: permisos, búsqueda de dispositivos y elección de la impresora y su papel. */
@Composable
internal fun ScannerScreen(
    devices: List<BluetoothDeviceInfo>,
    isScanning: Boolean,
    enabled: Boolean,
    onSelect: (BluetoothDeviceInfo, PaperWidth) -> Unit,
    onRefreshBonded: () -> Unit,
    onScan: () -> Unit,
    onTest: () -> Unit
) {
    val selectedDeviceForDialog = remember { mutableStateOf<BluetoothDeviceInfo?>(null) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { onRefreshBonded() }

    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (!enabled) {
            Text("Se necesitan los permisos de Bluetooth para buscar e imprimir.")
            Button(onClick = BluetoothPermissionRequest(permissionLauncher)) { Text("Conceder permisos") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onScan) { Text(if (isScanning) "Detener" else "Buscar") }
            OutlinedButton(onClick = onRefreshBonded) { Text("Vinculados") }
            OutlinedButton(onClick = onTest) { Text("Prueba") }
        }
        if (isScanning) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        if (devices.isEmpty()) Text("No hay dispositivos. Vincule la impresora o busque dispositivos cercanos.")
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(
                count = devices.size,
                key = ItemKeyAt(deviceAddress, devices),
                contentType = ItemContentTypeAt(DefaultContentType, devices)
            ) { index ->
                val device = devices[index]
                Card(onClick = SelectDeviceForDialog(device, selectedDeviceForDialog), modifier = Modifier.fillMaxWidth()) {
                    DeviceCardContent(device)(this)
                }
            }
        }
    }

    selectedDeviceForDialog.value?.let { device ->
        var paperWidth by remember(device) { mutableStateOf(PaperWidth.WIDTH_58MM) }
        AlertDialog(
            onDismissRequest = { selectedDeviceForDialog.value = null },
            title = { Text(device.name) },
            text = {
                Column {
                    Text("Ancho de papel")
                    PaperWidth.entries.forEach { width ->
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .selectable(selected = width == paperWidth, onClick = { paperWidth = width }),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(selected = width == paperWidth, onClick = null)
                            Text(width.displayName)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    onSelect(device, paperWidth)
                    selectedDeviceForDialog.value = null
                }) { Text("Guardar") }
            },
            dismissButton = { TextButton(onClick = { selectedDeviceForDialog.value = null }) { Text("Cancelar") } }
        )
    }
}
