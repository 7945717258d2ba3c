/*
 * Keeps one player's game session in sync with the server. `join` tries candidate rooms, stores
 * the room and token the server returns in preferences, and then starts a coroutine that keeps
 * reopening the event stream. Incoming "state" and "error" events feed the observable flows. Each
 * action posts a JSON body built by a lambda, using the current room and token, so `join` must
 * succeed before actions make sense.
 */
package de.zenlavia.duett.core

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Hält den Spielzustand, verbindet den Ereignisstrom nach Abbrüchen neu
 * und schickt Aktionen an den Server.
 */
class GameClient(context: Context, private val base: String) {

    private val api = Api(base)
    private val prefs = context.getSharedPreferences("duett", Context.MODE_PRIVATE)

    private val _state = MutableStateFlow<GameState?>(null)
    val state: StateFlow<GameState?> = _state
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error
    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected

    /**
     * Both stay empty until `join` succeeds; the stream loop and every action read them.
     */
    private var room: String = ""
    private var token: String = ""

    /** Letzter bekannter Raum, falls vorhanden. */
    fun getSavedRoom(): String? = prefs.getString("room", null)
    /**
     * Tokens are stored per room under "token_<room>"; an empty room gives an empty token without
     * reading preferences.
     */
    private fun tokenFor(room: String): String =
        if (room.isEmpty()) "" else prefs.getString("token_$room", "") ?: ""

    suspend fun join(scope: CoroutineScope, wantedRoom: String, name: String) {
        // Reihenfolge: gewünschter Raum, sonst erinnerter Raum, dann neuer Raum
        val savedRoom = prefs.getString("room", "") ?: ""
        val candidates = mutableListOf<Pair<String, String>>()
        // An explicitly requested room is the only candidate, so if it fails `join` throws instead
        // of falling back.
        if (wantedRoom.isNotEmpty()) candidates += Pair(wantedRoom, tokenFor(wantedRoom))
        else {
            if (savedRoom.isNotEmpty()) candidates += Pair(savedRoom, tokenFor(savedRoom))
            candidates += Pair("", "")
        }
        var lastError: Exception? = null
        for ((r, t) in candidates) {
            try {
                val seat = api.join(r, t, name)
                // The room and token come from the server's reply, which can differ from the
                // candidate, for example when the candidate was ("", "").
                room = seat.room; token = seat.token
                prefs.edit().putString("room", seat.room)
                    .putString("token_${seat.room}", seat.token).apply()
                Log.i(TAG, "Platz ${seat.seat} in Raum ${seat.room}")
                // The stream job is launched and not awaited, so `join` returns at once and the
                // loop runs until the scope is cancelled.
                listen(scope)
                return
            } catch (e: Exception) {
                lastError = e
                Log.w(TAG, "Beitritt misslungen: ${e.message}")
            }
        }
        // Rethrows the failure from the last candidate tried.
        throw lastError ?: IllegalStateException("Beitreten fehlgeschlagen")
    }

    /** Hält den Strom am Leben und verbindet sich nach jedem Abbruch neu. */
    private fun listen(scope: CoroutineScope): Job = scope.launch {
        var backoff = 1_000L
        Log.i(TAG, "Strom startet für Raum $room")
        while (true) {
            try {
                // This is set before the stream call returns or fails, so true means a connection
                // attempt is under way.
                _connected.value = true
                api.stream(room, token) { event, data -> onEvent(event, data) }
                Log.i(TAG, "Strom beendet, neuer Versuch")
            } catch (e: Exception) {
                Log.w(TAG, "Strom abgerissen: ${e.message}")
            }
            _connected.value = false
            delay(backoff)
            // The pause keeps growing across reconnects within this job: 1s, 2s, 4s, 8s, then 15s
            // for every later wait.
            backoff = (backoff * 2).coerceAtMost(15_000)
        }
    }

    /**
     * Other event names are ignored. An unparsable error payload sets the error to null.
     */
    private fun onEvent(event: String, data: String) {
        when (event) {
            "state" -> _state.value = GameState.from(JSONObject(data))
            "error" -> _error.value =
                runCatching { JSONObject(data).optString("message") }.getOrNull()
        }
    }

    // Aktionen
    fun mark(scope: CoroutineScope, slot: Int) = send(scope) {
        put("type", "mark"); put("slot", slot)
    }
    fun clue(scope: CoroutineScope) = send(scope) { put("type", "clue") }
    fun guess(scope: CoroutineScope, slot: Int) = send(scope) {
        put("type", "guess"); put("slot", slot)
    }
    fun pass(scope: CoroutineScope) = send(scope) { put("type", "pass") }
    fun ready(scope: CoroutineScope) = send(scope) { put("type", "ready") }

    private fun send(scope: CoroutineScope, build: JSONObject.() -> Unit) {
        // Any new action clears the error currently shown.
        _error.value = null
        // `send` returns immediately; the builder fills in the type and, for `mark` and `guess`,
        // the slot.
        scope.launch {
            api.action(room, token, build)
        }
    }

    fun clearError() { _error.value = null }

    companion object { private const val TAG = "DuettClient" }
}
