/*
 * SilentHandler swallows uncaught coroutine exceptions; toMediaItem builds a playable,
 * non-browsable MediaItem whose media ID and URI both equal the metadata id.
 */
package com.obdenix.music.extensions

import androidx.media3.common.MediaItem
import com.obdenix.music.models.MediaMetadata
import kotlinx.coroutines.CoroutineExceptionHandler

val SilentHandler = CoroutineExceptionHandler { _, _ -> }

fun MediaMetadata.toMediaItem() = MediaItem.Builder().setMediaId(id).setUri(id).setMediaMetadata(
    androidx.media3.common.MediaMetadata.Builder().setTitle(title).setIsBrowsable(false).setIsPlayable(true).build()
).build()
