/*
 * Unbound service whose loadBitmap downloads and decodes an image on the IO dispatcher, returning
 * null if the fetch or the decode fails.
 */
package com.obdenix.music.recognition

import android.app.Service
import android.content.Intent
import android.graphics.BitmapFactory
import java.net.URL
import kotlinx.coroutines.*

class RecognitionForegroundService : Service() {
    override fun onBind(intent: Intent?) = null

    suspend fun loadBitmap(url: String) = withContext(Dispatchers.IO) {
        runCatching { URL(url).openStream().use(BitmapFactory::decodeStream) }.getOrNull()
    }
}
