@file:JvmName("SessionStoreKt")

package com.welvaza.ai.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level, so one instance owns this file; renaming it loses stored values.
 */
internal val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "welvaza_session")
