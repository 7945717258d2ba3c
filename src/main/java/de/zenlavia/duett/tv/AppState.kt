package de.zenlavia.duett.tv

import android.view.KeyEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.zenlavia.duett.core.ActionId
import de.zenlavia.duett.core.GameClient
import de.zenlavia.duett.core.GameState
import de.zenlavia.duett.core.Phase
import kotlinx.coroutines.CoroutineScope

/**
 * What the TV needs to remember sitting still. The game truth lives in
 * [GameClient]; this is focus, the lobby, and which overlay is up.
 */
class AppState(private val client: GameClient, private val scope: CoroutineScope) {

    /** Lobby once, then the table for the rest of the session. */
    var inGame by mutableStateOf(false)
        private set

    var overlay by mutableStateOf(Overlay.NONE)

    /** Where the remote's cursor is. */
    var focus by mutableStateOf<Target?>(null)
        private set

    // Lobby focus, by index, not by Target.
    var lobbyRow by mutableStateOf(0)
    var lobbyCol by mutableStateOf(0)
    var editingCode by mutableStateOf(false)
    var code by mutableStateOf(CharArray(4) { 'A' })

    var joining by mutableStateOf(false)

    var joinError by mutableStateOf<String?>(null)

    var artReady by mutableStateOf(false)

    var board by mutableStateOf(Board(emptyList(), emptyList()))
        private set

    // Last seen turn, so a clue arriving can put the cursor somewhere useful.
    private var lastTurn = ""

    fun enterGame() {
        inGame = true
    }

    /** Build from the server. Re-aims only when the turn changes under us. */
    fun refresh(s: GameState?) {
        val b = Nav.build(s)
        board = b
        // While an overlay is up the cursor stays put and lastTurn is not updated, so a turn
        // change is still seen after it closes.
        if (overlay != Overlay.NONE) return

        // The key includes the offered actions, so a new action set counts as a new turn even in
        // the same phase and giver.
        val turn = "${s?.phase}/${s?.giver}/${b.actions.joinToString(",")}"
        val turnChanged = turn != lastTurn
        lastTurn = turn

        if (b.idle) {
            // Card screen: drop the cursor unless it sits on the header.
            if (focus !is Target.Head) focus = null
            return
        }
        // Nothing focused, what we were on is gone (cleared, flipped), or the
        // turn moved on: aim again. Otherwise we leave it alone.
        val f = focus
        // Nav.primary may return null; the next key press then re-enters through tableKey.
        if (f == null || !b.has(f) || turnChanged) focus = Nav.primary(b)
    }

    /** The remote. Returns true if it was ours to use. */
    fun onKey(code: Int): Boolean {
        val dir = when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> 'u'
            KeyEvent.KEYCODE_DPAD_DOWN -> 'd'
            KeyEvent.KEYCODE_DPAD_LEFT -> 'l'
            KeyEvent.KEYCODE_DPAD_RIGHT -> 'r'
            else -> null
        }
        val ok = code == KeyEvent.KEYCODE_DPAD_CENTER ||
            code == KeyEvent.KEYCODE_ENTER ||
            code == KeyEvent.KEYCODE_BUTTON_A
        if (dir == null && !ok) return false

        // Overlay keys are consumed even when not OK, so arrows never move focus behind an
        // overlay.
        if (overlay != Overlay.NONE) return overlayKey(ok)
        if (!inGame) return lobbyKey(dir, ok)
        return tableKey(dir, ok)
    }

    /** Back peels one thing off, never the game. */
    fun onBack(): Boolean {
        if (editingCode) { editingCode = false; return true }
        if (overlay != Overlay.NONE) { overlay = Overlay.NONE; return true }
        return false
    }

    private fun overlayKey(ok: Boolean): Boolean {
        // Any of the three OKs closes.
        if (ok) overlay = Overlay.NONE
        return true
    }

    private fun lobbyKey(dir: Char?, ok: Boolean): Boolean {
        if (editingCode) {
            when (dir) {
                'l' -> lobbyCol = (lobbyCol - 1).coerceAtLeast(0)
                'r' -> lobbyCol = (lobbyCol + 1).coerceAtMost(3)
                'u', 'd' -> {
                    val i = CODE_CHARS.indexOf(code[lobbyCol])
                    // Adding the length before the modulo keeps the index non-negative, so down
                    // from 'A' wraps to '9'. A letter not in the alphabet gives -1, so up yields
                    // 'A' and down yields '8'.
                    val n = (i + (if (dir == 'u') 1 else -1) + CODE_CHARS.length) % CODE_CHARS.length
                    // A copy is assigned because mutating the array in place would not notify the
                    // state holder.
                    code = code.copyOf().also { it[lobbyCol] = CODE_CHARS[n] }
                }
                else -> editingCode = false // OK stops editing, it does not join
            }
            return true
        }
        // Clamped here because lobbyRow is public and may be set out of range from outside.
        lobbyRow = lobbyRow.coerceIn(0, lobbyRows - 1)
        when (dir) {
            'u' -> lobbyRow = (lobbyRow - 1).coerceAtLeast(0)
            'd' -> lobbyRow = (lobbyRow + 1).coerceAtMost(lobbyRows - 1)
            'l' -> if (lobbyRow == 1) lobbyCol = (lobbyCol - 1).coerceAtLeast(0)
            'r' -> if (lobbyRow == 1) lobbyCol = (lobbyCol + 1).coerceAtMost(4)
            else -> return lobbyActivate()
        }
        return true
    }

    private val lobbyRows get() = 3

    /** The app owns the connection, so the join goes up a callback. */
    private var onJoin: ((String) -> Unit)? = null

    fun onJoin(f: (String) -> Unit) {
        onJoin = f
    }

    private fun lobbyActivate(): Boolean {
        when (lobbyRow) {
            0 -> onJoin?.invoke("") // blank = the host makes up a code
            1 -> {
                // Columns 0..3 are the code letters, column 4 joins.
                if (lobbyCol < 4) editingCode = true
                else onJoin?.invoke(String(code))
            }
            2 -> overlay = Overlay.RULES
        }
        return true
    }

    private fun tableKey(dir: Char?, ok: Boolean): Boolean {
        val b = board
        val f = focus

        // First press after a focus lost (or never had) means "take me in",
        // not "move". Without this the first arrow would throw you somewhere.
        if (f == null || !b.has(f)) {
            // With no primary target the header is the fallback, which always exists.
            focus = Nav.primary(b) ?: b.head.firstOrNull()
            return true
        }

        if (ok) { activate(f); return true }
        if (dir == null) return true

        val next = Nav.step(b, f, dir)
        if (next != null) {
            focus = next
        } else if (dir == 'd' && f is Target.Head) {
            focus = null // bottom of our own strip is not a wall: the cursor leaves
        }
        // A wall anywhere else is a wall: nothing happens.
        return true
    }

    private fun activate(t: Target) {
        // Without a server state, OK does nothing but is still reported as handled.
        val s = client.state.value ?: return
        when (t) {
            is Target.Head -> overlay = if (t.index == 0) Overlay.LOG else Overlay.RULES

            is Target.Cell -> onCell(s, t.slot)
            is Target.Act -> when (t.id) {
                ActionId.CLUE -> client.clue(scope)
                ActionId.PASS -> client.pass(scope)
                ActionId.AGAIN -> client.ready(scope)
            }
        }
    }

    private fun onCell(s: GameState, slot: Int) {
        // A giver marks; a guesser answers. On any other screen a cell
        // means nothing and we say nothing.
        if (s.phase == Phase.CLUE && s.iGive) client.mark(scope, slot)
        else if (s.iGuess) client.guess(scope, slot)
    }

    companion object {
        // Room code alphabet, without I, O, 0 and 1.
        const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}
