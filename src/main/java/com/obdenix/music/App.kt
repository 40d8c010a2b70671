/*
 * Application class that owns the lazily built preferences DataStore and SQLite database, and
 * copies the stored image-cache size into cachedCoilCacheSize by collecting the store's flow.
 */
package com.obdenix.music

import android.app.*
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.obdenix.music.constants.MaxImageCacheSizeKey
import com.obdenix.music.db.MusicDatabase
import com.obdenix.music.utils.dataStore
import java.io.File
import kotlinx.coroutines.*
import timber.log.Timber

class App : Application() {
    var cachedCoilCacheSize: Int? = null
    /**
     * Lazy, so the store is created once per process on first access; DataStore requires a single
     * active instance per file.
     */
    val settings by lazy { PreferenceDataStoreFactory.create { File(filesDir, "settings.preferences_pb") } }
    val database by lazy { MusicDatabase(this) }

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
        MainScope().launch { observeSettings(this@App) }
    }

    suspend fun initializeSettings() = initialCoilCacheSize()

    /**
     * Reading writableDatabase opens the database and runs onCreate on first use.
     */
    fun initializeInBackground() = database.writableDatabase

    /**
     * The DataStore flow never completes, so this suspends until cancelled; a missing key sets the
     * cache size back to null.
     */
    suspend fun observeSettingsChanges() = dataStore.data.collect { cachedCoilCacheSize = it[MaxImageCacheSizeKey] }
}

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        MainScope().launch { readLastSeenVersion() }
    }
}
