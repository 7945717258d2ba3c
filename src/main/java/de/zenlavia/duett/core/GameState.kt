/*
 * Holds one player's view of a round, built by from out of a server JSON object. Absent fields
 * fall back to the optJSON defaults, except total, which falls back to 15. Each tile is parsed
 * through Tile.from. The derived properties combine phase, giver and you to tell whose move it is.
 */
package de.zenlavia.duett.core

import org.json.JSONArray
import org.json.JSONObject

/** Eine Runde, wie sie der Server um diesen Spieler herum zusammenmontiert. */
data class GameState(
    val room: String,
    val you: Int,
    val names: List<String>,
    val online: List<Boolean>,
    val phase: String,
    /** Wer den Tipp gibt. */
    val giver: Int,
    val clue: Int,
    val tokens: Int,
    val found: Int,
    val total: Int,
    val tiles: List<Tile>,
    val reason: String,
    val log: List<String>,
    val ready: List<Boolean>,
    val runde: Int,
    val waiting: Boolean,
) {
    /**
     * Assumes exactly two players indexed 0 and 1: you 0 gives other 1, and you 1 gives other 0.
     */
    val other: Int get() = 1 - you
    val iGive: Boolean get() = giver == you
    /**
     * In the sudden phase this player may always guess; in the guess phase only the player who is
     * not giver guesses.
     */
    val iGuess: Boolean get() = phase == Phase.SUDDEN || (phase == Phase.GUESS && giver != you)
    val over: Boolean get() = phase == Phase.WON || phase == Phase.LOST
    /** Gemeinte Karten, die noch nicht gefunden sind. */
    val meantCount: Int get() = tiles.count { it.meant && !it.found }

    /**
     * An index outside names falls back to a one-based label, so p 1 yields "Spieler 2".
     */
    fun name(p: Int): String = if (p in names.indices) names[p] else "Spieler ${p + 1}"

    companion object {
        /**
         * A missing array gives length 0, so the range is empty and the !! is never evaluated.
         */
        private fun bools(a: JSONArray?): List<Boolean> = (0 until (a?.length() ?: 0)).map { a!!.getBoolean(it) }
        private fun strs(a: JSONArray?): List<String> = (0 until (a?.length() ?: 0)).map { a!!.getString(it) }

        fun from(o: JSONObject): GameState = GameState(
            room = o.optString("room"),
            you = o.optInt("you"),
            names = strs(o.optJSONArray("names")),
            online = bools(o.optJSONArray("online")),
            phase = o.optString("phase"),
            giver = o.optInt("giver"),
            clue = o.optInt("clue"),
            tokens = o.optInt("tokens"),
            found = o.optInt("found"),
            total = o.optInt("total", 15),
            tiles = (0 until (o.optJSONArray("tiles")?.length() ?: 0)).map { Tile.from(o.optJSONArray("tiles")!!.getJSONObject(it)) },
            reason = o.optString("reason"),
            log = strs(o.optJSONArray("log")),
            ready = bools(o.optJSONArray("ready")),
            runde = o.optInt("runde"),
            waiting = o.optBoolean("waiting"),
        )
    }
}
