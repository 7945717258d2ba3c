/*
 * Downloads a fixed list of WebP images from a server and publishes them as a growing
 * name-to-bitmap map. loadAll fetches every missing name in parallel and merges the ones that
 * succeed into the state flow. It then retries the rest with a growing pause until the map is
 * full. fetch turns any failure into null, so one bad image never aborts a round.
 */
package de.zenlavia.duett.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

class Art(private val base: String) {
    private val _images = MutableStateFlow<Map<String, ImageBitmap>>(emptyMap())
    val images: StateFlow<Map<String, ImageBitmap>> = _images
    /**
     * Only counts are compared; this works because every key comes from NAMES.
     */
    val complete get() = _images.value.size == NAMES.size

    // Fehlende Bilder so lange nachladen, bis alle da sind; Pause verdoppelt sich bis 30 s
    suspend fun loadAll() {
        var delayMs = 2000L
        var missing = NAMES.filter { it !in _images.value }
        while (missing.isNotEmpty()) {
            // coroutineScope waits for the whole round before merging, so the flow is updated once
            // per round rather than once per image.
            val got = coroutineScope {
                missing.map { n -> async(Dispatchers.IO) { n to fetch(n) } }
                    .mapNotNull { d -> val (k, v) = d.await(); v?.let { k to it } }
            }
            if (got.isNotEmpty()) _images.value = _images.value + got
            Log.i(TAG, "${_images.value.size}/${NAMES.size} Bilder geladen")
            if (_images.value.size == NAMES.size) return
            delay(delayMs)
            // The waits between rounds run 2, 4, 8, 16, 30, 30 s and so on.
            delayMs = (delayMs * 2).coerceAtMost(30_000)
            missing = NAMES.filter { it !in _images.value }
        }
    }

    private suspend fun fetch(name: String): ImageBitmap? = withContext(Dispatchers.IO) {
        try {
            val conn = (URL("$base/art/$name.webp").openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000; readTimeout = 20_000
            }
            // A non-2xx response makes inputStream throw, so it is logged and returns null; the
            // connection is released either way.
            val bytes = try { conn.inputStream.use { it.readBytes() } } finally { conn.disconnect() }
            val opts = BitmapFactory.Options().apply {
                // inSampleSize 2 decodes at half width and half height, so a quarter of the
                // pixels.
                inSampleSize = 2; inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)?.asImageBitmap()
        } catch (e: Throwable) {
            Log.w(TAG, "Bild $name nicht geladen: ${e.message}")
            null
        }
    }

    companion object {
        private const val TAG = "DuettArt"
        const val DESK = "desk"
        const val PHOTO = "photo"
        const val SEAL = "seal"
        const val TOKEN = "token"
        const val TOKEN_MINE = "token-mine"
        const val AGENT_CARD = "agent-card"
        const val ASSASSIN_CARD = "assassin-card"
        /**
         * Wraps any non-negative n onto four names: paper(5) gives "paper-2".
         */
        fun paper(n: Int) = "paper-${n % 4 + 1}"
        /**
         * 11 names in all; completeness and the retry loop both measure against this list.
         */
        val NAMES = listOf(DESK, PHOTO, SEAL, TOKEN, TOKEN_MINE, AGENT_CARD, ASSASSIN_CARD) +
            (0..3).map { paper(it) }
    }
}
