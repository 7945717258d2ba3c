/*
 * Drives AppState's board cursor with hand-made states and D-pad keys. It pins when refresh moves
 * the focus: a new turn aims at the first pickable tile, the same turn keeps the user's choice,
 * and nothing pickable clears it.
 */
package de.zenlavia.duett.tv

import android.view.KeyEvent
import de.zenlavia.duett.core.GameClient
import de.zenlavia.duett.core.GameState
import de.zenlavia.duett.core.Key
import de.zenlavia.duett.core.Phase
import de.zenlavia.duett.core.Tile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStateTest {
    @Test
    fun tableCursorFollowsTheTurn() {
        // With the Unconfined dispatcher, launched coroutines start at once on the test thread.
        val app = AppState(GameClient(RuntimeEnvironment.getApplication(), "http://127.0.0.1:9"), CoroutineScope(Dispatchers.Unconfined))
        app.enterGame()
        // On the 5-wide grid, agents 3 and 8 sit in column 3 of rows 0 and 1. The giver's first
        // pickable cell is therefore 3, and DOWN reaches 8 directly.
        val tiles = List(25) { Tile("W$it", if (it == 3 || it == 8) Key.AGENT else Key.BYSTANDER, false, listOf(false, false), false, false) }
        val giving = GameState("ROOM", 0, emptyList(), emptyList(), Phase.CLUE, 0, 0, 9, 0, 15, tiles, "", emptyList(), emptyList(), 1, false)

        app.refresh(giving)
        assertEquals(Target.Cell(3), app.focus)
        // Slot 4 is a bystander, so nothing pickable lies to the right.
        app.onKey(KeyEvent.KEYCODE_DPAD_RIGHT) // a wall
        assertEquals(Target.Cell(3), app.focus)
        app.onKey(KeyEvent.KEYCODE_DPAD_DOWN)
        app.refresh(giving) // the same turn leaves the cursor where it is
        assertEquals(Target.Cell(8), app.focus)
        // Seat 0 guessing while seat 1 gives may pick any unfound, unmarked word, so the aim goes
        // back to slot 0.
        app.refresh(giving.copy(phase = Phase.GUESS, giver = 1)) // a new turn aims again
        assertEquals(Target.Cell(0), app.focus)
        // As RulesTest shows, a giver in the guess phase may pick nothing.
        app.refresh(giving.copy(phase = Phase.GUESS)) // nothing to pick: the cursor goes
        assertEquals(null, app.focus)
        app.onKey(KeyEvent.KEYCODE_DPAD_DOWN) // the first press only takes the cursor in
        assertEquals(Target.Head(0), app.focus)
        // With no pickable cell and no buttons below, DOWN from the head row leaves the cursor
        // out.
        app.onKey(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(null, app.focus)
    }
}
