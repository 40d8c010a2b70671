/*
 * Service that owns one ExoPlayer and a main-thread coroutine scope. onCreate builds the player
 * and copies each playerVolume value onto it, onDestroy cancels the scope before releasing the
 * player, and handleAlarmTrigger looks up a track in the database and starts it.
 */
package com.obdenix.music.playback

import android.app.Service
import android.content.Intent
import androidx.media3.exoplayer.ExoPlayer
import com.obdenix.music.App
import com.obdenix.music.db.MusicDatabase
import com.obdenix.music.extensions.toMediaItem
import com.obdenix.music.models.toMediaMetadata
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

class MediaLibrarySessionCallback(val database: MusicDatabase)

class MusicService : Service() {
    val scope = MainScope()
    lateinit var player: ExoPlayer
    val playerVolume = MutableStateFlow(1f)
    val playbackUrlCache = mutableMapOf<String, String>()

    override fun onCreate() {
        super.onCreate()
        player = ExoPlayer.Builder(this).build()
        // StateFlow emits its current value first, so the player starts at volume 1 and then
        // follows later changes.
        scope.launch { playerVolume.collect { player.volume = it } }
    }

    override fun onBind(intent: Intent?) = null

    override fun onDestroy() {
        // Cancelling first stops the volume collector from touching the player after release.
        scope.cancel()
        player.release()
    }

    suspend fun handleAlarmTrigger(trackId: String) {
        // An id that is not in the database returns quietly and leaves the player untouched.
        val item = (application as App).database.song(trackId).first()?.toMediaMetadata()?.toMediaItem() ?: return
        // ExoPlayer must be used on the thread it was built on, which here is the main thread in
        // onCreate.
        withContext(Dispatchers.Main) {
            player.setMediaItem(item)
            player.prepare()
            player.play()
        }
    }

    companion object {
        fun cacheKey(mediaId: String) = mediaId
    }
}
