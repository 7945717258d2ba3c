// Stand-in for Duett's game server, which can't be had here: a plain HTTP server (the JDK's own)
// that runs and tests start in-process on 127.0.0.1. It is not the real server, only enough of it
// for the app to run: it serves the placeholder art in stubs/art, seats two players per room,
// streams each seat's view of the room as server-sent events and plays a round by the rules,
// every state computed from the players' actions.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import de.zenlavia.duett.core.Key
import de.zenlavia.duett.core.Phase
import de.zenlavia.duett.core.Turn
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(private val artDir: File = File("stubs/art")) {
    val rooms = ConcurrentHashMap<String, Room>()
    private lateinit var http: HttpServer
    private lateinit var pool: ExecutorService
    @Volatile private var running = false

    val base get() = "http://127.0.0.1:${http.address.port}"

    fun start(port: Int = 0): StandInServer {
        pool = Executors.newCachedThreadPool()
        http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.executor = pool
        http.createContext("/") { ex ->
            try { route(ex) } catch (e: Exception) { reply(ex, 500, message(e.toString())) }
        }
        running = true
        http.start()
        return this
    }

    fun stop() {
        running = false
        http.stop(0)
        pool.shutdownNow()
    }

    /** Ends the seat's open streams, as a dropped connection would. */
    fun drop(code: String, seat: Int) = rooms[code]?.streams?.get(seat)?.forEach { it.offer(CLOSE) }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val token = ex.requestURI.query.orEmpty().split("&")
            .firstOrNull { it.startsWith("token=") }?.substringAfter("=").orEmpty()
        val parts = path.trim('/').split("/")
        when {
            ex.requestMethod == "GET" && parts.size == 2 && parts[0] == "art" -> art(ex, parts[1])
            ex.requestMethod == "POST" && path == "/join" -> join(ex, JSONObject(body(ex)))
            parts.size == 3 && parts[0] == "rooms" -> {
                val room = rooms[parts[1]] ?: return reply(ex, 404, message("Raum ${parts[1]} gibt es nicht."))
                val seat = room.seatOf(token)
                if (seat < 0) return reply(ex, 403, message("Unbekannter Platz."))
                when {
                    ex.requestMethod == "GET" && parts[2] == "events" -> events(ex, room, seat)
                    ex.requestMethod == "POST" && parts[2] == "action" -> action(ex, room, seat, JSONObject(body(ex)))
                    else -> reply(ex, 404, message("Unbekannt."))
                }
            }
            else -> reply(ex, 404, message("Unbekannt."))
        }
    }

    private fun art(ex: HttpExchange, file: String) {
        val f = File(artDir, file)
        if (!Regex("[a-z0-9-]+\\.webp").matches(file) || !f.isFile) return reply(ex, 404, message("Kein Bild."))
        reply(ex, 200, f.readBytes(), "image/webp")
    }

    private fun join(ex: HttpExchange, o: JSONObject) {
        val code = o.optString("room").uppercase()
        val room = if (code.isBlank()) newRoom()
            else rooms[code] ?: return reply(ex, 404, message("Raum $code gibt es nicht."))
        val (seat, token) = synchronized(room) {
            var seat = room.seatOf(o.optString("token"))
            if (seat < 0) {
                seat = room.tokens.indexOfFirst { it == null }
                if (seat < 0) return reply(ex, 409, message("Raum ${room.code} ist voll."))
                room.tokens[seat] = UUID.randomUUID().toString()
                room.names[seat] = o.optString("name")
                room.log("${room.name(seat)} ist dabei.")
            }
            seat to room.tokens[seat]!!
        }
        reply(ex, 200, JSONObject().put("room", room.code).put("token", token).put("seat", seat).toString())
        room.broadcast()
    }

    private fun newRoom(): Room {
        while (true) {
            val code = (1..4).map { Turn.CODE_CHARS.random() }.joinToString("")
            val room = Room(code)
            if (rooms.putIfAbsent(code, room) == null) return room
        }
    }

    private fun events(ex: HttpExchange, room: Room, seat: Int) {
        ex.responseHeaders.set("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        val queue = LinkedBlockingQueue<String>()
        room.streams[seat] += queue
        room.broadcast()
        try {
            ex.responseBody.use { out ->
                while (running) {
                    val msg = queue.poll(1, TimeUnit.SECONDS) ?: ": ping\n\n"
                    if (msg == CLOSE) break
                    out.write(msg.toByteArray())
                    out.flush()
                }
            }
        } catch (_: IOException) {
            // The app went away; it is shown offline below.
        } finally {
            room.streams[seat] -= queue
            room.broadcast()
            ex.close()
        }
    }

    private fun action(ex: HttpExchange, room: Room, seat: Int, o: JSONObject) {
        val refused = synchronized(room) { room.act(seat, o.optString("type"), o.optInt("slot", -1)) }
        if (refused != null) room.send(seat, "error", message(refused)) else room.broadcast()
        reply(ex, 200, "{}")
    }

    class Room(val code: String) {
        val tokens = arrayOfNulls<String>(2)
        val names = arrayOf("", "")
        val streams = List(2) { CopyOnWriteArrayList<LinkedBlockingQueue<String>>() }
        private val log = mutableListOf<String>()
        var words = listOf<String>()
        /** keys[seat][slot]: a Key value, seen from that seat. */
        val keys = Array(2) { IntArray(25) }
        private val found = BooleanArray(25)
        private val marked = Array(2) { BooleanArray(25) }
        private val meant = BooleanArray(25)
        private var fatal = -1
        private var phase = Phase.CLUE
        private var giver = 0
        private var clue = 0
        private var stones = 9
        private var reason = ""
        private val ready = BooleanArray(2)
        private var runde = 1

        init { deal() }

        fun seatOf(token: String) = if (token.isEmpty()) -1 else tokens.indexOf(token)
        fun name(seat: Int) = names[seat].ifBlank { "Spieler ${seat + 1}" }
        fun log(line: String) { log += line }

        /** Deals a round: each key 9 agents and 3 assassins, 15 agents in all. */
        private fun deal() {
            words = WORDS.shuffled().take(25)
            val order = (0 until 25).shuffled()
            val pairs = "AA".repeat(3) + "AB".repeat(5) + "AX" + "BA".repeat(5) + "XA" + "XX" + "XB" + "BX" + "BB".repeat(7)
            for (i in 0 until 25) for (s in 0..1) keys[s][order[i]] = "BAX".indexOf(pairs[2 * i + s])
            found.fill(false); meant.fill(false); marked.forEach { it.fill(false) }; ready.fill(false)
            fatal = -1; phase = Phase.CLUE; giver = 0; clue = 0; stones = 9; reason = ""
            log("Runde $runde beginnt.")
        }

        /** Applies one action; returns why it is refused, or null. */
        fun act(seat: Int, type: String, slot: Int): String? {
            if (tokens[1] == null) return "Warten auf die zweite Person."
            val guesser = phase == Phase.SUDDEN || (phase == Phase.GUESS && seat != giver)
            when (type) {
                "mark" -> {
                    if (phase != Phase.CLUE || seat != giver) return NOT_NOW
                    if (slot !in 0..24 || found[slot] || keys[seat][slot] != Key.AGENT) return "Nur eigene offene Agenten."
                    meant[slot] = !meant[slot]
                }
                "clue" -> {
                    if (phase != Phase.CLUE || seat != giver) return NOT_NOW
                    clue = (0 until 25).count { meant[it] && !found[it] }
                    if (clue == 0) return "Erst Agenten markieren."
                    phase = Phase.GUESS
                    log("${name(seat)} sagt $clue an.")
                }
                "guess" -> {
                    if (!guesser) return NOT_NOW
                    if (slot !in 0..24 || found[slot] || (phase == Phase.GUESS && marked[giver][slot])) return "Dieses Wort geht nicht."
                    guess(seat, slot)
                }
                "pass" -> {
                    if (phase != Phase.GUESS || !guesser) return NOT_NOW
                    log("${name(seat)} beendet den Zug.")
                    endTurn()
                }
                "ready" -> {
                    if (phase != Phase.WON && phase != Phase.LOST) return "Die Partie läuft noch."
                    ready[seat] = true
                    if (ready.all { it }) { runde++; deal() }
                }
                else -> return "Unbekannte Aktion."
            }
            return null
        }

        /** Against the giver's key; in the sudden phase against the partner's, where any miss loses. */
        private fun guess(seat: Int, slot: Int) {
            val word = words[slot]
            val sudden = phase == Phase.SUDDEN
            when (keys[if (sudden) 1 - seat else giver][slot]) {
                Key.AGENT -> {
                    found[slot] = true
                    log("${name(seat)} findet $word.")
                    if (found.count { it } == 15) { phase = Phase.WON; log("Alle 15 Agenten gefunden.") }
                }
                Key.ASSASSIN -> { fatal = slot; lose("$word war der Attentäter.") }
                else -> if (sudden) lose("$word war unbeteiligt. Im Endspurt ist das das Ende.") else {
                    marked[giver][slot] = true
                    log("$word ist unbeteiligt.")
                    endTurn()
                }
            }
        }

        private fun lose(why: String) { phase = Phase.LOST; reason = why; log(why) }

        private fun endTurn() {
            stones--; clue = 0; meant.fill(false)
            if (stones <= 0) { phase = Phase.SUDDEN; log("Keine Zeitsteine mehr: Endspurt.") }
            else { giver = 1 - giver; phase = Phase.CLUE; log("${name(giver)} gibt den nächsten Tipp.") }
        }

        /** The room as [seat] sees it, in the fields GameState.from reads. */
        private fun state(seat: Int): JSONObject = synchronized(this) {
            JSONObject()
                .put("room", code).put("you", seat)
                .put("names", JSONArray(listOf(name(0), name(1))))
                .put("online", JSONArray(streams.map { it.isNotEmpty() }))
                .put("phase", phase).put("giver", giver).put("clue", clue).put("tokens", stones)
                .put("found", found.count { it }).put("total", 15)
                .put("tiles", JSONArray((0 until 25).map { i ->
                    JSONObject().put("word", words[i]).put("mine", keys[seat][i]).put("found", found[i])
                        .put("marked", JSONArray(listOf(marked[0][i], marked[1][i])))
                        .put("meant", seat == giver && meant[i]).put("fatal", fatal == i)
                }))
                .put("reason", reason).put("log", JSONArray(log))
                .put("ready", JSONArray(ready.toList())).put("runde", runde)
                .put("waiting", tokens[1] == null)
        }

        fun broadcast() = (0..1).forEach { send(it, "state", state(it).toString()) }

        fun send(seat: Int, event: String, data: String) = streams[seat].forEach { it.offer("event: $event\ndata: $data\n\n") }
    }

    companion object {
        private const val NOT_NOW = "Du bist gerade nicht dran."
        private const val CLOSE = "close"
        private val WORDS = listOf(
            "Apfel", "Bank", "Brücke", "Burg", "Dach", "Drache", "Eis", "Feder", "Feuer", "Fisch",
            "Flügel", "Gabel", "Geist", "Glas", "Hafen", "Horn", "Hund", "Insel", "Kette", "Kiefer",
            "Krone", "Laster", "Leiter", "Löwe", "Mond", "Nadel", "Netz", "Oper", "Pilot", "Pferd",
            "Quelle", "Ring", "Schatten", "Schloss", "Stern", "Strom", "Turm", "Uhr", "Wal", "Zug",
        )

        private fun message(text: String) = JSONObject().put("message", text).toString()

        private fun body(ex: HttpExchange) = ex.requestBody.use { it.readBytes().decodeToString() }

        private fun reply(ex: HttpExchange, code: Int, text: String) = reply(ex, code, text.toByteArray(), "application/json")

        private fun reply(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
            ex.responseHeaders.set("Content-Type", type)
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }
}
