/*
 * Draws one Bluetooth device as a horizontal row with a tinted icon, the device name over its
 * address, and a badge when the device is bonded. The device info is fixed at construction, and
 * each call reads its name, address and bonded flag to build the row.
 */
package com.brilalin.printer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brilalin.printer.domain.model.BluetoothDeviceInfo

internal class DeviceCardContent(private val info: BluetoothDeviceInfo) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Decorative icon with no content description, so accessibility services skip it and
            // the name text is what gets read.
            Icon(
                imageVector = Icons.Default.Bluetooth,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives this column all width left after the icon, spacer and badge, pushing
            // the badge to the row's right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = info.name,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Address is shown smaller and in a muted color under the name.
                Text(
                    text = info.address,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
            // Unbonded devices get no badge, and the text column then fills the whole remaining
            // row.
            if (info.isBonded) {
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.primaryContainer,
                ) {
                    // Fixed Spanish label for the bonded state, padded inside a rounded container.
                    Text(
                        text = "Vinculado",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                }
            }
        }
    }
}
