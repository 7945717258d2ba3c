/*
 * Checks the pure turn rules and the parsing of the game state. Turn.canPick and Turn.actions are
 * probed with hand-built states for each phase and seat. GameState.from is fed JSON with missing
 * fields to pin its defaults.
 */
package de.zenlavia.duett.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class RulesTest {
    /**
     * Only the key value, the found flag and the per-seat marks vary; the last two booleans stay
     * false.
     */
    private fun tile(mine: Int, found: Boolean = false, marked: List<Boolean> = listOf(false, false)) =
        Tile("WORT", mine, found, marked, false, false)

    /** An open agent, a bystander, a found agent and a bystander the guess already marked for seat 0. */
    private val tiles = listOf(tile(Key.AGENT), tile(Key.BYSTANDER), tile(Key.AGENT, found = true), tile(Key.BYSTANDER, marked = listOf(true, false)))

    /**
     * The fixed arguments keep every state's counts the same, so only phase, seat, giver and
     * waiting differ between cases.
     */
    private fun state(phase: String, you: Int, giver: Int = 0, waiting: Boolean = false) = GameState(
        "ROOM", you, emptyList(), emptyList(), phase, giver, 0, 9, 0, 15, tiles, "", emptyList(), emptyList(), 1, waiting,
    )

    /**
     * The probes -1 and 4 lie outside the four tiles, so canPick must answer false there rather
     * than throw.
     */
    private fun picks(s: GameState) = (-1..4).filter { Turn.canPick(s, it) }

    @Test
    fun canPickFollowsPhaseAndSeat() {
        // The giver may pick only its own open agent (slot 0); the found agent and both bystanders
        // are out.
        assertEquals(listOf(0), picks(state(Phase.CLUE, you = 0)))
        assertEquals(emptyList<Int>(), picks(state(Phase.CLUE, you = 1)))
        assertEquals(listOf(0, 1), picks(state(Phase.GUESS, you = 1)))
        assertEquals(emptyList<Int>(), picks(state(Phase.GUESS, you = 0)))
        // In the sudden phase the mark on slot 3 no longer blocks it, and only the found tile is
        // excluded. Waiting for the second player blocks every pick.
        assertEquals(listOf(0, 1, 3), picks(state(Phase.SUDDEN, you = 0)))
        assertEquals(emptyList<Int>(), picks(state(Phase.SUDDEN, you = 0, waiting = true)))
        assertEquals(emptyList<Int>(), picks(state(Phase.WON, you = 0)))
    }

    @Test
    fun actionsFollowPhaseAndSeat() {
        assertEquals(listOf(ActionId.CLUE), Turn.actions(state(Phase.CLUE, you = 0)))
        assertEquals(emptyList<ActionId>(), Turn.actions(state(Phase.CLUE, you = 1)))
        assertEquals(listOf(ActionId.PASS), Turn.actions(state(Phase.GUESS, you = 1)))
        assertEquals(emptyList<ActionId>(), Turn.actions(state(Phase.GUESS, you = 0)))
        assertEquals(emptyList<ActionId>(), Turn.actions(state(Phase.SUDDEN, you = 0)))
        assertEquals(listOf(ActionId.AGAIN), Turn.actions(state(Phase.WON, you = 1)))
        assertEquals(listOf(ActionId.AGAIN), Turn.actions(state(Phase.LOST, you = 0)))
        assertEquals(emptyList<ActionId>(), Turn.actions(state(Phase.LOST, you = 0, waiting = true)))
    }

    @Test
    fun missingFieldsFallBack() {
        val empty = GameState.from(JSONObject("{}"))
        assertEquals(listOf("", "", 15, 0), listOf(empty.room, empty.phase, empty.total, empty.tiles.size))
        // Short arrays are padded: the missing second name becomes "Spieler 2", and the one-entry
        // marked list gets false for seat 1. The mine value 2 reads as ASSASSIN, and an empty tile
        // object becomes an empty-word bystander.
        val s = GameState.from(JSONObject("""{"names":["Ann"],"online":[true],"tiles":[{"word":"MOND","mine":2,"marked":[true]},{}]}"""))
        assertEquals(listOf("Ann", "Spieler 2"), listOf(s.name(0), s.name(1)))
        assertEquals(Tile("MOND", Key.ASSASSIN, false, listOf(true, false), false, false), s.tiles[0])
        assertEquals(Tile("", Key.BYSTANDER, false, listOf(false, false), false, false), s.tiles[1])
    }
}
