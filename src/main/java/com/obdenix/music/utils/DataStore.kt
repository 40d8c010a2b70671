/*
 * dataStore reaches the App's single settings store, and safeDataStoreEdit applies an edit,
 * logging any failure instead of throwing it.
 */
package com.obdenix.music.utils

import android.content.Context
import androidx.datastore.preferences.core.*
import com.obdenix.music.App
import timber.log.Timber

val Context.dataStore get() = (applicationContext as App).settings

suspend fun Context.safeDataStoreEdit(transform: suspend (MutablePreferences) -> Unit) =
    runCatching { dataStore.edit(transform) }.onFailure { Timber.e(it) }
