/*
 * Builds the main screen as a Compose scaffold whose body shows one of four screens, chosen by a
 * remembered integer tab index. The screens read values from view model flows collected as state.
 * Their callbacks come from helper functions given the activity or the tab state. One snackbar
 * host state is shared between the scaffold and showMessages, which runs in an effect started
 * once.
 */
package com.brilalin.printer.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.brilalin.printer.ui.screens.AboutScreen
import com.brilalin.printer.ui.screens.DashboardScreen
import com.brilalin.printer.ui.screens.ScannerScreen
import com.brilalin.printer.ui.screens.SettingsScreen

/**
 * An instance is called like a function through invoke to compose the screen.
 */
internal class MainActivityContent(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        // Remembered so the same host state survives recomposition, since the snackbar host and
        // showMessages must share it.
        val snackbarHostState = remember { SnackbarHostState() }
        // Starts at 0, the dashboard. The state object itself goes to the bars and tab callbacks
        // so they can switch screens.
        val tab = remember { mutableIntStateOf(0) }
        val config = activity.viewModel.printerConfig.collectAsState()
        val settings = activity.viewModel.printSettings.collectAsState()
        val isScanning = activity.viewModel.isScanning.collectAsState()
        val discoveredDevices = activity.viewModel.discoveredDevices.collectAsState()
        val isPrinting = activity.viewModel.isPrintingTest.collectAsState()

        // Keyed on Unit, so it starts on first composition only and is cancelled when this leaves
        // composition.
        LaunchedEffect(Unit) { showMessages(activity, snackbarHostState) }
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = { AppTopBar(tab) },
            bottomBar = { AppBottomBar(tab) },
            snackbarHost = { AppSnackbarHost(snackbarHostState) },
            content = { paddingValues ->
                Box(
                    modifier = Modifier.fillMaxSize().padding(paddingValues),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Tabs: 0 dashboard, 1 scanner, 2 settings, 3 about
                    when (tab.intValue) {
                        // The tab callbacks are remembered because they depend only on the stable
                        // tab state, while the activity-based callbacks are rebuilt on each
                        // recomposition.
                        0 -> DashboardScreen(
                            config = config.value,
                            isPrinting = isPrinting.value,
                            onTest = printTestPage(activity),
                            onScan = remember { dashboardScan(tab) },
                            onSettings = remember { dashboardSettings(tab) },
                            onSave = dashboardSave(activity)
                        )

                        // Scanning is enabled only when both the connect and the scan permission
                        // are held.
                        1 -> ScannerScreen(
                            devices = discoveredDevices.value,
                            isScanning = isScanning.value,
                            enabled = activity.viewModel.bluetoothDriver.hasConnectPermission() && activity.viewModel.bluetoothDriver.hasScanPermission(),
                            onSelect = scannerSelect(activity),
                            onRefreshBonded = scannerRefreshBonded(activity),
                            onScan = scannerScan(activity, tab),
                            onTest = printTestPage(activity)
                        )

                        2 -> SettingsScreen(
                            settings = settings.value,
                            onChange = settingsChange(activity),
                            onSave = settingsSave(activity),
                            onReset = settingsReset(activity)
                        )

                        // Any other tab value leaves the body empty.
                        3 -> AboutScreen()
                    }
                }
            }
        )
    }
}

@Composable
private fun AppSnackbarHost(snackbarHostState: SnackbarHostState) {
    SnackbarHost(hostState = snackbarHostState)
}
