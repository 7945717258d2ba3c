package de.zenlavia.duett.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class GameClientTest {
    @Test
    fun quickGameTriesTheSavedRoomThenMakesANewOne() {
        val server = StandInServer().start()
        val scope = CoroutineScope(Dispatchers.IO)
        val context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("duett", 0).edit().putString("room", "ZZZZ").putString("token_ZZZZ", "alt").commit()
        try {
            val client = GameClient(context, server.base)
            runBlocking { client.join(scope, "", "") }
            // single() fails if the quick game made no room or more than one.
            val room = server.rooms.keys.single()
            assertEquals(room, client.getSavedRoom())
            // first { it != null } suspends until a state arrives from the stream, and the timeout
            // makes a missing stream fail after 5 s instead of hanging.
            assertEquals(room, runBlocking { withTimeout(5_000) { client.state.first { it != null } }!!.room })
        } finally {
            // Cancels anything join launched in scope before the server stops.
            scope.cancel()
            server.stop()
        }
    }
}
