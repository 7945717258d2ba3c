package de.zenlavia.duett.core

/** Die Raumphasen, wie der Server sie kennt. */
object Phase {
    /**
     * Strings must match what the server sends in the phase field exactly.
     */
    const val CLUE = "clue"
    const val GUESS = "guess"
    const val SUDDEN = "sudden"
    const val WON = "won"
    const val LOST = "lost"
}
