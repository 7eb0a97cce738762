package com.brilalin.printer.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import com.brilalin.printer.domain.model.BluetoothDeviceInfo
import com.brilalin.printer.domain.model.PaperWidth
import com.brilalin.printer.domain.model.TextBlockConfig

/** Acciones que MainActivityContent pasa a cada pantalla, cada una hacia el view model. */

/** The test page, which both the dashboard and the scanner offer. */
internal fun printTestPage(activity: MainActivity): () -> Unit = { activity.viewModel.printTestPage() }

internal fun dashboardScan(tab: MutableIntState): () -> Unit = { tab.intValue = 1 }

internal fun dashboardSettings(tab: MutableIntState): () -> Unit = { tab.intValue = 2 }

internal fun dashboardSave(activity: MainActivity): (PaperWidth) -> Unit =
    { activity.viewModel.updatePaperWidth(it) }

internal fun scannerSelect(activity: MainActivity): (BluetoothDeviceInfo, PaperWidth) -> Unit =
    { device, paperWidth -> activity.viewModel.selectAndSavePrinter(device, paperWidth) }

internal fun scannerRefreshBonded(activity: MainActivity): () -> Unit = { activity.viewModel.loadBondedDevices() }

/** Starts a scan, or stops the one that runs. */
internal fun scannerScan(activity: MainActivity, @Suppress("UNUSED_PARAMETER") tab: MutableIntState): () -> Unit = {
    if (activity.viewModel.isScanning.value) activity.viewModel.stopScan() else activity.viewModel.startScan()
}

internal fun settingsChange(activity: MainActivity): (Int, Boolean, Boolean) -> Unit =
    { feedLines, cutPaper, trimTrailingWhite ->
        activity.viewModel.updateOptions(feedLines, cutPaper, trimTrailingWhite)
    }

internal fun settingsSave(activity: MainActivity): (TextBlockConfig, TextBlockConfig) -> Unit =
    { headerBlock, footerBlock -> activity.viewModel.updateHeaderAndFooter(headerBlock, footerBlock) }

internal fun settingsReset(activity: MainActivity): () -> Unit = { activity.viewModel.disconnectPrinter() }

/** Shows each message of the view model as a snackbar, one after another. */
internal suspend fun showMessages(activity: MainActivity, snackbarHostState: SnackbarHostState) {
    activity.viewModel.messageEvent.collect { snackbarHostState.showSnackbar(it) }
}
