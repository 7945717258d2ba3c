package de.zenlavia.duett.core

/** Kartenarten aus Sicht eines Spielers. */
object Key {
    /**
     * Values match the mine field of a tile, seen from one player's side.
     */
    const val BYSTANDER = 0
    const val AGENT = 1
    const val ASSASSIN = 2
}
