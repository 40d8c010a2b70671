/*
 * Fetches song data over HTTP: queue posts the video IDs as JSON to the get_queue endpoint and
 * maps each returned item to a SongItem, and registerPlayback requests a given URL with no body.
 * Both go through request on the IO dispatcher and return a Result, so errors are caught rather
 * than thrown.
 */
package com.obdenix.innertube

import java.net.*
import kotlinx.coroutines.*
import org.json.*

data class SongItem(val id: String, val title: String)

object YouTube {
    var baseUrl = System.getProperty("innertube.url", "https://music.youtube.com/youtubei/v1/")

    suspend fun queue(videoIds: List<String>) = runCatching {
        val body = JSONObject().put("videoIds", JSONArray(videoIds)).toString()
        val items = JSONObject(request(baseUrl + "music/get_queue", body)).getJSONArray("items")
        List(items.length()) { items.getJSONObject(it).run { SongItem(getString("id"), getString("title")) } }
    }

    suspend fun registerPlayback(playbackUrl: String) = runCatching { request(playbackUrl) }

    private suspend fun request(url: String, body: String? = null) = withContext(Dispatchers.IO) {
        val connection = URL(url).openConnection() as HttpURLConnection
        // Setting doOutput before writing makes HttpURLConnection send a POST; with no body the
        // request stays a GET.
        body?.let { connection.doOutput = true; connection.outputStream.write(it.toByteArray()) }
        connection.inputStream.reader().readText()
    }
}
