/*
 * Decides from a GameState which tiles this player may tap and which action button to offer.
 */
package de.zenlavia.duett.core

/** Was der Server JETZT von mir will. */
object Turn {
    const val COLS = 5
    const val ROWS = 5

    /** Zeichen für Raumcodes — ohne verwechselbare Zeichen (I, O, 0, 1). */
    const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    /**
     * An index off the board returns false instead of throwing.
     */
    fun canPick(s: GameState, i: Int): Boolean {
        val t = s.tiles.getOrNull(i) ?: return false
        if (s.waiting || t.found) return false
        return when {
            // In the clue phase the giver may pick only tiles that are agents from their own side.
            s.phase == Phase.CLUE && s.iGive -> t.mine == Key.AGENT
            s.phase == Phase.SUDDEN -> true
            // A guesser cannot pick a tile that carries the giver's mark.
            s.phase == Phase.GUESS && s.iGuess -> !t.marked[s.giver]
            else -> false
        }
    }

    /**
     * True if canPick allows at least one tile index.
     */
    fun anyPick(s: GameState): Boolean = s.tiles.indices.any { canPick(s, it) }

    fun actions(s: GameState): List<ActionId> {
        // Waiting is checked first, so it hides every action, even AGAIN after a finished round.
        if (s.waiting) return emptyList()
        if (s.over) return listOf(ActionId.AGAIN)
        if (s.phase == Phase.CLUE && s.iGive) return listOf(ActionId.CLUE)
        if (s.phase == Phase.GUESS && s.iGuess) return listOf(ActionId.PASS)
        return emptyList()
    }
}
