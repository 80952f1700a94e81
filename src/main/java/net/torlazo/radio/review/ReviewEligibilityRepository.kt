package net.torlazo.radio.review

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps a single DataStore per process for this file name.
 */
val Context.reviewPreferencesDataStore: DataStore<Preferences> by preferencesDataStore(name = "review_preferences")
