package com.brilalin.printer.data.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's one Preferences DataStore, read and edited by PrinterPreferencesRepository. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "printer_settings")
