package de.zenlavia.duett.tv

import de.zenlavia.duett.core.GameState
import de.zenlavia.duett.core.Turn
import kotlin.math.abs

/**
 * Pure 2-D focus-graph logic: which interactive targets exist and where arrow keys
 * move between them.
 */
object Nav {
    /** Live focus targets; empty when there is no state or the game is waiting. */
    fun build(s: GameState?): Board {
        if (s == null || s.waiting) return Board(emptyList(), emptyList())
        // Only tiles the current player may pick become focus targets, so blocked tiles are
        // skipped by every arrow move.
        val cells = s.tiles.indices.filter { Turn.canPick(s, it) }
        val acts = Turn.actions(s)
        return Board(cells, acts)
    }

    /**
     * Cells win over actions, so a board with any pickable tile starts focus on the lowest-indexed
     * one.
     */
    fun primary(b: Board): Target? = b.cells.firstOrNull()?.let { Target.Cell(it) } ?: b.acts.firstOrNull()

    fun step(b: Board, from: Target, dir: Char): Target? =
        when (from) {
            is Target.Head -> when (dir) {
                'd' -> primary(b)
                'l' -> b.head.getOrNull(from.index - 1)
                'r' -> b.head.getOrNull(from.index + 1)
                else -> null
            }
            is Target.Act -> {
                // A stale action not in the list gives -1, so 'r' lands on the first action and
                // 'l' on nothing.
                val i = b.acts.indexOf(from)
                when (dir) {
                    'l' -> b.acts.getOrNull(i - 1)
                    'r' -> b.acts.getOrNull(i + 1)
                    // Up from the action row lands on the leftmost cell of the last cell row.
                    'u' -> lastCell(b) ?: b.head.firstOrNull()
                    else -> null
                }
            }
            is Target.Cell -> cellStep(b, from.slot, dir)
        }

    private fun cellStep(b: Board, slot: Int, dir: Char): Target? {
        val r = b.row(slot)
        val c = b.col(slot)
        return when (dir) {
            'd' -> nearest(b, r + 1, c, up = false) ?: b.acts.firstOrNull()
            'u' -> nearest(b, r - 1, c, up = true) ?: b.head.firstOrNull()
            'l' -> b.cells.filter { b.row(it) == r && b.col(it) < c }.maxByOrNull { b.col(it) }?.let { Target.Cell(it) }
            'r' -> b.cells.filter { b.row(it) == r && b.col(it) > c }.minByOrNull { b.col(it) }?.let { Target.Cell(it) }
            else -> null
        }
    }

    private fun lastCell(b: Board): Target? {
        val maxSlot = b.cells.maxOrNull() ?: return null
        val r = b.row(maxSlot)
        return b.cells
            .filter { b.row(it) == r }
            .minByOrNull { b.col(it) }
            ?.let { Target.Cell(it) }
    }

    /** Nearest candidate in the requested direction, falling back outward if that row has none. */
    private fun nearest(b: Board, wantRow: Int, wantCol: Int, up: Boolean): Target? {
        // Downward scans stop before row 5; from row 1 column 2, rows 2, 3 and 4 are tried in
        // turn. Upward from row 0 the range is empty, so focus goes to the header.
        val range = if (up) (wantRow downTo 0) else (wantRow until Turn.ROWS)
        for (row in range) {
            b.cells.filter { b.row(it) == row }
                .minByOrNull { abs(b.col(it) - wantCol) }
                ?.let { return Target.Cell(it) }
        }
        return null
    }
}
