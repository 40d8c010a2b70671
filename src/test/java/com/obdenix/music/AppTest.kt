/*
 * Robolectric tests that drive the app end to end: settings reaching App and the service, a song
 * refreshed from a local HTTP server and then played, and gateway heartbeat replies. until polls
 * the main looper because the code under test launches its work on MainScope.
 */
package com.obdenix.music

import com.obdenix.innertube.YouTube
import com.obdenix.music.constants.*
import com.obdenix.music.db.entities.*
import com.obdenix.music.discord.DiscordGateway
import com.obdenix.music.models.*
import com.obdenix.music.playback.*
import com.obdenix.music.utils.*
import kotlinx.coroutines.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication() as App
    // Lazy, so the service is built only when a test first touches it and is then reused within
    // that test.
    private val service by lazy { Robolectric.buildService(MusicService::class.java).create().get() }

    // Makes up to 1000 attempts, each sleeping 9 ms and running queued main-looper work, so about
    // 9 seconds in all; any stops at the first true result.
    private fun until(condition: () -> Boolean) = assertTrue((0..999).any {
        Thread.sleep(9)
        Shadows.shadowOf(app.mainLooper).idle()
        condition()
    })

    @Test
    fun startFollowsSettings() = runBlocking {
        Robolectric.setupActivity(MainActivity::class.java)
        // The write lands in the store, and until then waits for the App's collector to copy 9
        // into cachedCoilCacheSize.
        app.safeDataStoreEdit { it[MaxImageCacheSizeKey] = 9 }
        until { app.cachedCoilCacheSize == 9 && service.player.volume == 1f }
    }

    @Test
    fun libraryAndPlayback() = runBlocking {
        var hits = 0
        com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress(0), 0).apply {
            // Every request, whatever its path, counts a hit and gets the same one-item queue
            // reply.
            createContext("/") {
                hits++
                it.sendResponseHeaders(200, 0)
                it.responseBody.use { it.write("""{"items":[{"id":"a","title":"New A"}]}""".toByteArray()) }
            }
            start()
            // Port 0 lets the system choose a free port, which is read back here so that YouTube
            // requests reach this server.
            YouTube.baseUrl = "http://localhost:${address.port}/"
        }
        app.database.writableDatabase.execSQL("INSERT INTO song VALUES ('a', 'A')")
        app.database.queueFor(Song(SongEntity("a", "A")))
        // The title must be the server's "New A", not the "A" inserted above.
        assertEquals("New A", MediaLibrarySessionCallback(app.database).songResult("a").value!!.mediaMetadata.title)
        service.handleAlarm(MediaMetadata("a", "A"))
        until { service.player.currentMediaItem?.mediaId == "a" && service.player.playWhenReady }
        service.restorePlayerState(PersistPlayerState(0.2f, 0, 3000))
        until { service.player.volume == 0.2f && service.player.currentPosition == 3000L }
        service.playbackUrlCache[MusicService.cacheKey("a")] = YouTube.baseUrl
        service.registerPlayback(service.player.currentMediaItem!!)
        // The test expects exactly two requests: one from the library refresh and one from
        // registering playback against the cached URL.
        assertEquals(2, hits)
    }

    @Test
    fun gatewayAnswersHeartbeats() = runBlocking {
        val sent = mutableListOf<String>()
        val gateway = DiscordGateway(sent::add)
        // The empty last frame is not valid JSON; only the op 1 frame is answered, with the
        // sequence 5 taken from the first frame.
        listOf("""{"op":0,"s":5}""", """{"op":1}""", "").forEach { gateway.handleFrameSafely(it) }
        assertEquals(listOf("""{"op":1,"d":5}"""), sent)
    }
}
