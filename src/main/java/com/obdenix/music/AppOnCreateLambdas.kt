/*
 * Suspending extension functions, each serving as the body of a coroutine for one part of the app:
 * startup settings and image cache size, popup position tracking, playback restore and reporting,
 * media library lookups, alarms, predictive-back sheet dragging, a settle animation and a queue
 * refresh. The functions share no state with one another; each reads or writes members of the
 * receiver it extends. Most finish after one pass. watchLocationOnScreen loops until its coroutine
 * is cancelled, and syncBounds runs until the back-event flow ends or is cancelled.
 */
package com.obdenix.music

import android.content.Context
import androidx.activity.BackEventCompat
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.window.PopupLayout
import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import com.obdenix.innertube.YouTube
import com.obdenix.music.constants.LastSeenVersionKey
import com.obdenix.music.constants.ListenTogetherUsernameKey
import com.obdenix.music.constants.MaxImageCacheSizeKey
import com.obdenix.music.db.entities.Song
import com.obdenix.music.discord.DiscordGateway
import com.obdenix.music.extensions.SilentHandler
import com.obdenix.music.extensions.toMediaItem
import com.obdenix.music.listentogether.ListenTogetherClient
import com.obdenix.music.models.MediaMetadata
import com.obdenix.music.models.PersistPlayerState
import com.obdenix.music.models.toMediaMetadata
import com.obdenix.music.playback.MediaLibrarySessionCallback
import com.obdenix.music.playback.MusicService
import com.obdenix.music.playback.alarm.MusicAlarmStore
import com.obdenix.music.recognition.RecognitionForegroundService
import com.obdenix.music.ui.component.BottomSheetState
import com.obdenix.music.utils.dataStore
import com.obdenix.music.utils.safeDataStoreEdit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

// Suspending bodies run from the app's coroutine launches.

internal suspend fun App.initialCoilCacheSize() {
    // Only the first emission of the preferences flow is read, so later changes to the limit are
    // not seen here; the value is null when the key was never stored.
    cachedCoilCacheSize = dataStore.data.map { it[MaxImageCacheSizeKey] }.first()
}

internal suspend fun PopupLayout.watchLocationOnScreen(
) {
    // Loops until the launching coroutine is cancelled; withFrameNanos suspends until the next
    // frame, so the position is checked at most once per frame.
    while (currentCoroutineContext().isActive) {
        withFrameNanos { }
        // A detached view has no screen position to compare, so that frame is skipped.
        if (isAttachedToWindow) {
            val prevX = locationOnScreen[0]
            val prevY = locationOnScreen[1]
            // Re-read the host view's position and refresh the bounds only when it moved.
            composeView.getLocationOnScreen(locationOnScreen)
            val currX = locationOnScreen[0]
            val currY = locationOnScreen[1]
            if (prevX != currX || prevY != currY) {
                updateParentBounds()
            }
        }
    }
}

internal suspend fun MutableState<(@Composable () -> Unit)?>.setMenuContent(
    isVisible: Boolean,
    targetContent: @Composable () -> Unit
) {
    // A call with isVisible false leaves whatever content was set before.
    if (isVisible) {
        value = targetContent
    }
}

internal suspend fun CoroutineScope.observeSettings(
    app: App,
) {
    // Settings initialization finishes first; the IO launch does not block, so background
    // initialization runs alongside the change observation that follows.
    app.initializeSettings()

    launch(Dispatchers.IO) {
        app.initializeInBackground()
    }

    app.observeSettingsChanges()
}

internal suspend fun MainActivity.readLastSeenVersion() {
    val lastSeenVersion = dataStore
        .data
        .first()[LastSeenVersionKey]
}

internal suspend fun DiscordGateway.handleFrameSafely(frame: String) {
    // An exception thrown while handling one frame is logged under the DiscordSvc tag instead of
    // reaching the caller.
    runCatching { handleFrame(frame) }
        .onFailure { Timber.tag("DiscordSvc").e(it, "WS op handler failed") }
}

internal suspend fun ListenTogetherClient.updateSafely(value: String) {
    context.safeDataStoreEdit {
        it[ListenTogetherUsernameKey] = value
    }
}

internal suspend fun MediaLibrarySessionCallback.songResult(id: String): LibraryResult<MediaItem> =
    try {
        // A missing song, or any null step in the conversion chain, gives RESULT_ERROR_UNKNOWN,
        // the same result as a thrown exception.
        database
            .song(id)
            .first()
            ?.toMediaMetadata()
            ?.toMediaItem()
            ?.let { mediaItem ->
                LibraryResult.ofItem(mediaItem, null)
            }
            ?: LibraryResult.ofError(LibraryResult.RESULT_ERROR_UNKNOWN)
    } catch (e: Exception) {
        e.printStackTrace()
        LibraryResult.ofError(LibraryResult.RESULT_ERROR_UNKNOWN)
    }

internal suspend fun MusicService.restorePlayerState(
    state: PersistPlayerState,
) {
    // Waits one second before applying the saved volume and position.
    delay(1000)
    playerVolume.value = state.volume
    // The seek happens only while the saved index fits the current queue; for example, saved index
    // 5 with 3 items skips it.
    if (state.currentMediaItemIndex < player.mediaItemCount) {
        player.seekTo(state.currentMediaItemIndex, state.currentPosition)
    }
}

internal suspend fun MusicService.handleAlarm(metadata: MediaMetadata) {
    delay(100)
    val trackId = metadata.id
    // The trigger runs on IO in the service scope with SilentHandler, so this function returns
    // without waiting for it.
    scope.launch(Dispatchers.IO + SilentHandler) {
        handleAlarmTrigger(trackId)
    }
}

internal suspend fun MusicService.registerPlayback(mediaItem: MediaItem) {
    // With no cached URL for this media id, the playback is not reported.
    val playbackUrl = playbackUrlCache[MusicService.cacheKey(mediaItem.mediaId)] ?: run {
        Timber.tag("MusicService").w("Play back tracking skipped: missing playback URL")
        return
    }

    // A failed report is printed, not rethrown.
    YouTube.registerPlayback(playbackUrl).exceptionOrNull()?.printStackTrace()
}

internal suspend fun Context.saveAlarms(alarms: List<MusicAlarmStore.Alarm>) {
    MusicAlarmStore.save(this, alarms)
}

internal suspend fun RecognitionForegroundService.loadBitmapFor(artworkUrl: String) =
    loadBitmap(artworkUrl)

internal suspend fun BottomSheetState.syncBounds(
    backEvents: Flow<BackEventCompat>,
) {
    val startValue = value
    try {
        // Example: value 800 and collapsedBound 200 give a range of 600, so progress 0.5 snaps to
        // 500 and progress 1 snaps to 200.
        val dragRange = startValue - collapsedBound
        backEvents.collect { event ->
            snapTo(startValue - dragRange * event.progress)
        }
        // Reached when the back-event flow completes. Cancellation of the gesture goes to the
        // catch branch, which expands instead.
        collapseSoft()
    } catch (e: kotlinx.coroutines.CancellationException) {
        expandSoft()
    }
}

internal suspend fun androidx.compose.runtime.MutableFloatState.animateToZero(
    shouldSettle: MutableState<Boolean>,
) {
    if (shouldSettle.value) {
        val initialValue = floatValue
        // Offsets under 1 in magnitude jump straight to zero without animating.
        val epsilon = 1f
        if (kotlin.math.abs(initialValue) < epsilon) {
            floatValue = 0f
        } else {
            val animatable = Animatable(initialValue)
            var previousValue = initialValue
            animatable.animateTo(
                targetValue = 0f,
                animationSpec = tween(
                    durationMillis = (kotlin.math.abs(initialValue) / 4f).toInt().coerceIn(200, 600),
                    easing = FastOutSlowInEasing,
                ),
            ) {
                // Adds each frame's change rather than assigning the value, so other writes to
                // floatValue during the animation are kept.
                floatValue += value - previousValue
                previousValue = value
            }
            // Sets an exact zero once the animation ends.
            floatValue = 0f
        }
    }
}

internal suspend fun com.obdenix.music.db.MusicDatabase.queueFor(song: Song) {
    // Only the first returned item updates the stored song; an empty or failed result leaves it
    // unchanged.
    YouTube.queue(listOf(song.song.id)).onSuccess { queue ->
        queue.firstOrNull()?.let { songItem ->
            transaction {
                update(song.song, songItem)
            }
        }
    }
}
