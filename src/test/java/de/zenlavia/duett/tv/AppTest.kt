package de.zenlavia.duett.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.KeyEvent
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.StandInServer

/** The app's jobs, each as its users run it: MainActivity, the remote, the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Started by the first tv() unless the test has already called serve() with other art.
     */
    private var server: StandInServer? = null
    /**
     * Every open Tv, closed in stop(); a test that closes one itself removes it here.
     */
    private val tvs = mutableListOf<Tv>()

    private fun serve(art: File = File("stubs/art")) = StandInServer(art).start().also { server = it }
    private fun tv(prefs: String = "") = Tv(server ?: serve(), prefs).also { tvs += it }
    /**
     * Meaningful only while exactly one room exists; single() throws otherwise.
     */
    private fun room() = server!!.rooms.values.single()

    @After
    fun stop() {
        tvs.forEach { it.close() }
        server?.stop()
    }

    /** Walks the code boxes to [code] with the arrows, then joins. */
    private fun Tv.join(code: String) {
        // DOWN reaches the first code box and OK starts editing it, as lobbyWithTheRemote shows.
        press(DOWN, OK)
        code.forEachIndexed { i, ch ->
            val chars = AppState.CODE_CHARS
            // The index difference is taken modulo the alphabet length, starting from whatever
            // character the box already holds, which may be a saved code. The next line then goes
            // whichever way round is shorter.
            val steps = (chars.indexOf(ch) - chars.indexOf(app.code[i]) + chars.length) % chars.length
            if (steps <= chars.length / 2) repeat(steps) { press(UP) } else repeat(chars.length - steps) { press(DOWN) }
            // Advances after the first three boxes only, so the code has exactly four characters.
            if (i < 3) press(RIGHT)
        }
        // OK ends editing on the last box, RIGHT moves to column 4 (the join), and OK joins.
        press(OK, RIGHT, OK)
    }

    /** The first TV makes a room with a quick game, the second joins it with the code. */
    private fun twoPlayers(): Pair<Tv, Tv> {
        // Seat 0 makes the room and gives the first clue. Waiting for both turn texts means both
        // TVs have the first full state.
        val a = tv()
        a.press(OK)
        a.waitForText("Warten auf die zweite Person.")
        // The "2" suffix gives this TV its own preferences, so it cannot reuse the first TV's
        // saved room and token.
        val b = tv("2")
        b.join(room().code)
        b.waitForText("Spieler 1 überlegt.")
        a.waitForText("Dein Tipp.")
        return a to b
    }

    /** The giver marks the agent under the cursor and announces one. */
    private fun clue(giver: Tv, partner: Tv) {
        // The first cursor lands on one of the giver's open agents (see AppStateTest), so OK marks
        // it and the count reads 1.
        giver.waitForCursorOnTheBoard()
        giver.press(OK)
        giver.waitForText("Ansagen  1")
        giver.pressAction()
        partner.waitForText("sagt 1 an.")
    }

    private fun slots(seat: Int, kind: Int) = (0 until 25).filter { room().keys[seat][it] == kind }

    private fun Tv.guess(slot: Int, then: String) {
        goTo(slot)
        press(OK)
        waitForText(then)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun start() {
        // The temporary art folder starts empty, so every art request is answered 404 at first.
        val art = Files.createTempDirectory("art").toFile()
        serve(art)
        val tv = tv()
        tv.waitForText("Das Material wird geladen…")
        assertFalse(tv.shows("BLEISTIFT"))

        // The lobby must come through once the files appear, so art missing at first does not stop
        // the app for good.
        File("stubs/art").copyRecursively(art, overwrite = true)
        tv.waitForText("▲▼ Auswahl · OK bestätigen")
        val texts = tv.texts()
        println("Duett: " + texts.joinToString(" | "))
        assertTrue(texts.containsAll(listOf("Schnelles Spiel", "A", "Beitreten", "Spielregeln", "BLEISTIFT", "MOND", "SCHATTEN")))

        val view = tv.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        // The screenshot is saved only for inspection by hand; the pixel below is the one thing
        // checked.
        File("target/duett.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The desk photo (brown) lies under the lobby, not the green felt.
        val desk = shot.getPixel(shot.width / 2, 4)
        assertTrue("desk at the top: ${Integer.toHexString(desk)}", Color.red(desk) > Color.green(desk) + 10)
    }

    @Test
    fun lobbyWithTheRemote() {
        val a = tv()
        a.press(DOWN, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT)
        // Five RIGHT presses from column 0 stop at column 4, so row 1 has five stops and does not
        // wrap.
        assertEquals(1 to 4, a.app.lobbyRow to a.app.lobbyCol)
        a.press(LEFT, LEFT, LEFT, LEFT, OK)
        a.waitForText("▲▼ Zeichen · ◀▶ Stelle · OK fertig")
        a.press(UP, DOWN, DOWN, RIGHT, UP, OK)
        assertEquals("9BAA", String(a.app.code))
        assertEquals(listOf("9", "B", "A", "A"), a.texts().filter { it.length == 1 })
        // Rows do not wrap: a press past the bottom or top leaves the row where it was.
        a.press(DOWN, DOWN)
        assertEquals(2, a.app.lobbyRow)
        a.press(UP, UP, UP)
        assertEquals(0, a.app.lobbyRow)
    }

    @Test
    fun quickGameMakesARoom() {
        val a = tv()
        a.press(OK)
        a.waitForText("Warten auf die zweite Person.")
        assertTrue(a.shows(room().code))
    }

    @Test
    fun joinByCode() {
        val (a, b) = twoPlayers()
        assertTrue(a.shows(room().code) && b.shows(room().code))
        assertFalse(a.shows("(weg)") || b.shows("(weg)"))
    }

    @Test
    fun unknownCodeIsRefusedAndAJoinRunsOnce() {
        val a = tv()
        a.press(DOWN, RIGHT, RIGHT, RIGHT, RIGHT, OK)
        a.waitForText("Raum AAAA gibt es nicht.")
        a.press(UP, UP, OK, OK)
        a.waitForText("Warten auf die zweite Person.")
        // OK was pressed twice, yet only one room exists, so the second press did not start
        // another quick game.
        assertEquals(1, server!!.rooms.size)
    }

    @Test
    fun comingBackGetsTheSameSeat() {
        val a = tv()
        a.press(OK)
        a.waitForText("Warten auf die zweite Person.")
        val code = room().code
        // Closing keeps the preferences, so the next Tv with the same prefs finds the saved code
        // and token.
        a.close()
        tvs -= a

        val again = tv()
        again.waitFor("no saved code") { String(again.app.code) == code }
        again.press(OK)
        again.waitForText("Warten auf die zweite Person.")
        assertEquals(code, room().code)
    }

    @Test
    fun givingAClue() {
        val (a, b) = twoPlayers()
        // OK on the same agent toggles its mark, which is why the count goes from 1 back to 0.
        a.press(OK)
        a.waitForText("Ansagen  1")
        a.press(OK)
        a.waitForText("Ansagen  0")
        clue(a, b)
        assertTrue(b.shows("Spieler 1 sagt 1 an."))
        a.waitForText("Spieler 2 rät — Ansage 1.")
    }

    @Test
    fun guessing() {
        val (a, b) = twoPlayers()
        clue(a, b)
        // With seat 0 giving, guesses count against seat 0's key. An agent keeps the guesser going
        // at 1/15, while a bystander ends the turn and passes the clue to seat 1.
        b.guess(slots(0, 1).first(), "1/15")
        b.guess(slots(0, 0).first(), "Dein Tipp.")
        clue(b, a)
        // Passing at once also ends a turn, so the clue goes back to a.
        a.pressAction()
        a.waitForText("Dein Tipp.")
        clue(a, b)
        b.guess(slots(0, 2).first(), "Verloren.")
        a.waitForText("Verloren.")
    }

    @Test
    fun allAgentsWinAndBothStartTheNextRound() {
        val (a, b) = twoPlayers()
        clue(a, b)
        // Each key holds 9 agents: b finds seat 0's nine, then a finds the 6 on seat 1's key not
        // yet found, counting 10/15 to 15/15. Of the 15 in all, the two keys share 3.
        slots(0, 1).forEachIndexed { i, slot -> b.guess(slot, "${i + 1}/15") }
        b.pressAction()
        b.waitForText("Dein Tipp.")
        clue(b, a)
        (slots(1, 1) - slots(0, 1).toSet()).forEachIndexed { i, slot -> a.guess(slot, "${10 + i}/15") }
        a.waitForText("Alle 15 Agenten gefunden.")
        a.press(OK)
        a.waitForText("Warte …")
        b.waitForText("Alle 15 Agenten gefunden.")
        b.press(OK)
        a.waitForText("Dein Tipp.")
        assertTrue(a.shows("0/15"))
    }

    @Test
    fun withoutTimeStonesBothGuessAndOneMissLoses() {
        val (a, b) = twoPlayers()
        // Each clue ends in a pass that costs one of the nine stones, so the ninth pass leaves
        // none and both TVs enter the sudden phase. There a's guesses count against seat 1's key,
        // so a bystander on seat 1's key loses.
        repeat(9) { turn ->
            val (giver, guesser) = if (turn % 2 == 0) a to b else b to a
            clue(giver, guesser)
            guesser.pressAction()
            guesser.waitForText(if (turn < 8) "Dein Tipp." else "Endspurt.")
        }
        a.waitForText("Endspurt.")
        a.guess(slots(1, 0).first(), "Verloren.")
        b.waitForText("Verloren.")
    }

    @Test
    fun overlaysCloseAndHoldTheArrows() {
        val (a, _) = twoPlayers()
        // At most six UP presses reach the head row from any cell of the 5-row board.
        repeat(6) { if (a.app.focus !is Target.Head) a.press(UP) }
        a.press(RIGHT, OK)
        a.waitForText("Das Ziel")
        val focus = a.app.focus
        // While the rules overlay is open, arrows do not move the focus.
        a.press(LEFT, DOWN)
        assertEquals(focus, a.app.focus)
        a.press(OK, LEFT, OK)
        assertFalse(a.shows("Das Ziel"))
        val log = a.texts()
        assertTrue(log.indexOf("Spieler 2 ist dabei.") in 0 until log.indexOf("Runde 1 beginnt."))
    }

    @Test
    fun refusedActionShowsAToastThatClears() {
        val (a, _) = twoPlayers()
        a.pressAction()
        a.waitForText("Erst Agenten markieren.")
        a.waitFor("the toast stays") { !a.shows("Erst Agenten markieren.") }
    }

    @Test
    fun droppedStreamComesBack() {
        val (a, _) = twoPlayers()
        // This ends seat 1's stream, which is b's. a sees b go offline, and the label clears only
        // when b's client connects again.
        server!!.drop(room().code, 1)
        a.waitForText("Spieler 2 (weg)")
        a.waitFor("no reconnect") { !a.shows("(weg)") }
    }

    @Test
    fun backClosesEditingAndOverlaysThenLeaves() {
        val a = tv()
        a.press(DOWN, OK)
        assertTrue(a.app.editingCode)
        // BACK unwinds one layer per press: first the code editing, then the overlay, and only
        // then the activity finishes.
        a.press(BACK)
        assertFalse(a.app.editingCode)
        a.press(DOWN, OK)
        a.waitForText("Das Ziel")
        a.press(BACK)
        assertFalse(a.shows("Das Ziel") || a.activity.isFinishing)
        a.press(BACK)
        assertTrue(a.activity.isFinishing)
    }

    companion object {
        const val UP = KeyEvent.KEYCODE_DPAD_UP
        const val DOWN = KeyEvent.KEYCODE_DPAD_DOWN
        const val LEFT = KeyEvent.KEYCODE_DPAD_LEFT
        const val RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT
        const val OK = KeyEvent.KEYCODE_DPAD_CENTER
        const val BACK = KeyEvent.KEYCODE_BACK
    }
}
