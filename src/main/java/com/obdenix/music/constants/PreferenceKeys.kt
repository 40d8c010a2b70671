/*
 * Typed DataStore preference keys; each key's string name is what gets stored, so renaming one
 * loses saved values.
 */
package com.obdenix.music.constants

import androidx.datastore.preferences.core.*

val MaxImageCacheSizeKey = intPreferencesKey("maxImageCacheSize")
val ListenTogetherUsernameKey = stringPreferencesKey("listenTogetherUsername")
val LastSeenVersionKey = stringPreferencesKey("lastSeenVersion")
val MusicAlarmsKey = stringPreferencesKey("musicAlarms")
