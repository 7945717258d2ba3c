package de.zenlavia.duett.core

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Die drei Wege zum Spielserver: beitreten, den Ereignisstrom lesen, Aktionen schicken. */
class Api(private val base: String) {

    /** Der Platz, den der Server vergeben hat. */
    data class Seat(val room: String, val token: String, val seat: Int)

    /** A refused join throws with the server's message, so the lobby can show it. */
    suspend fun join(room: String, token: String, name: String): Seat = withContext(Dispatchers.IO) {
        val body = JSONObject().put("room", room).put("token", token).put("name", name)
        val o = post("$base/join", body)
        Seat(o.getString("room"), o.getString("token"), o.getInt("seat"))
    }

    /**
     * Reads the event stream until the server closes it; each `event:`/`data:` block goes to [on].
     * A broken stream throws.
     */
    suspend fun stream(room: String, token: String, on: (String, String) -> Unit) = withContext(Dispatchers.IO) {
        val conn = open("$base/rooms/$room/events?token=${enc(token)}").apply {
            setRequestProperty("Accept", "text/event-stream")
        }
        try {
            // A refusal is read from the error stream before any event is parsed, so the caller
            // gets the server's message instead of an empty stream.
            if (conn.responseCode !in 200..299) throw IOException(message(conn))
            var event = "message"
            val data = StringBuilder()
            // forEachLine returns when the server closes the stream; a last block with no blank
            // line after it is never passed to on.
            conn.inputStream.bufferedReader().forEachLine { line ->
                when {
                    // A blank line ends a block. A block without data is dropped, and the event
                    // name falls back to "message" for the next one.
                    line.isEmpty() -> {
                        if (data.isNotEmpty()) on(event, data.toString())
                        event = "message"; data.clear()
                    }
                    // Six characters is the length of "event:"; trim also drops the space that
                    // usually follows the colon.
                    line.startsWith("event:") -> event = line.substring(6).trim()
                    line.startsWith("data:") -> {
                        // Several data lines of one block are joined with newlines.
                        if (data.isNotEmpty()) data.append('\n')
                        data.append(line.substring(5).trim())
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    /** A failed request is only logged; the server answers a refused action on the stream. */
    suspend fun action(room: String, token: String, build: JSONObject.() -> Unit) {
        withContext(Dispatchers.IO) {
            try {
                post("$base/rooms/$room/action?token=${enc(token)}", JSONObject().apply(build))
            } catch (e: Exception) {
                Log.w(TAG, "Aktion nicht gesendet: ${e.message}")
            }
        }
    }

    /**
     * Only the connect timeout is set here; post adds a read timeout, the stream does not.
     */
    private fun open(url: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 10_000
    }

    private fun post(url: String, body: JSONObject): JSONObject {
        val conn = open(url).apply {
            readTimeout = 20_000; requestMethod = "POST"; doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            if (conn.responseCode !in 200..299) throw IOException(message(conn))
            val text = conn.inputStream.use { it.readBytes().decodeToString() }
            // An empty body gives an empty object, so join then throws on the missing room field.
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            conn.disconnect()
        }
    }

    /** The server's {"message": …}, else the status line. */
    private fun message(conn: HttpURLConnection): String {
        val text = conn.errorStream?.use { it.readBytes().decodeToString() }.orEmpty()
        // A body that is empty or not JSON falls back to the status line.
        return runCatching { JSONObject(text).optString("message") }.getOrNull()
            ?.takeIf { it.isNotEmpty() } ?: "HTTP ${conn.responseCode}"
    }

    /**
     * The token is encoded because it goes into the query string.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    companion object { private const val TAG = "DuettApi" }
}
