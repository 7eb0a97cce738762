package com.brilalin.printer.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

private val tabTitles = listOf("BrilaLin Printer", "Buscar impresoras", "Ajustes de impresión", "Acerca de")
private val tabLabels = listOf("Inicio", "Escáner", "Ajustes", "Acerca de")
private val tabIcons = listOf(Icons.Default.Home, Icons.Default.Bluetooth, Icons.Default.Settings, Icons.Default.Info)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AppTopBar(tab: MutableIntState) {
    TopAppBar(title = { Text(tabTitles.getOrElse(tab.intValue) { "" }) })
}

@Composable
internal fun AppBottomBar(tab: MutableIntState) {
    NavigationBar {
        tabLabels.forEachIndexed { index, label ->
            NavigationBarItem(
                selected = tab.intValue == index,
                onClick = { tab.intValue = index },
                icon = { Icon(tabIcons[index], contentDescription = null) },
                label = { Text(label) }
            )
        }
    }
}
