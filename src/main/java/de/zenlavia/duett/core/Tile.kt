/*
 * Parses one board card from JSON and reduces the marked array to exactly two flags, one per
 * player index. A missing or short array yields false for those slots, so Turn.canPick can index
 * marked by giver 0 or 1.
 */
package de.zenlavia.duett.core

import org.json.JSONObject

/** Eine Karte auf dem Brett. */
data class Tile(
    val word: String,
    val mine: Int,
    val found: Boolean,
    val marked: List<Boolean>,
    /** Zum Tipp gemeint. */
    val meant: Boolean,
    /** Der Erwischte. */
    val fatal: Boolean,
) {
    companion object {
        fun from(o: JSONObject): Tile {
            // optBoolean returns false for an index past the end.
            val marks = o.optJSONArray("marked")
            return Tile(
                word = o.optString("word"),
                mine = o.optInt("mine"),
                found = o.optBoolean("found"),
                marked = listOf(marks?.optBoolean(0) ?: false, marks?.optBoolean(1) ?: false),
                meant = o.optBoolean("meant"),
                fatal = o.optBoolean("fatal"),
            )
        }
    }
}
