/*
 * Callback contract that receives a PreferenceDataStore and the key of a changed preference.
 */
package com.elrinix.linkbox.core.database.preference

import androidx.preference.PreferenceDataStore

interface GoxBoxPreferenceDataStoreChangeListener {
    fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String)
}
