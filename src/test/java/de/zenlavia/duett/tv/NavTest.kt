/*
 * Pins Nav's geometry on a sparse 5-wide board. An arrow jumps to the nearest listed cell that way
 * and skips unlisted slots. Where nothing lies that way the result is null. The grid links to the
 * head row above and the button row below.
 */
package de.zenlavia.duett.tv

import de.zenlavia.duett.core.ActionId
import org.junit.Assert.assertEquals
import org.junit.Test

class NavTest {
    private val board = Board(listOf(0, 2, 7, 13, 24), listOf(ActionId.PASS))
    private fun cell(slot: Int) = Target.Cell(slot)

    @Test
    fun arrowsFindTheNearestTarget() {
        // From 2, RIGHT finds nothing in row 0 (3 and 4 are not listed), so it gives null. DOWN
        // from 13 in row 2 skips the empty row 3 and lands on 24. UP from 0 leaves the grid for
        // Head(0).
        val moves = listOf(
            Triple(cell(0), 'r', cell(2)), Triple(cell(2), 'l', cell(0)), Triple(cell(2), 'r', null),
            Triple(cell(2), 'd', cell(7)), Triple(cell(7), 'u', cell(2)), Triple(cell(13), 'd', cell(24)),
            Triple(cell(24), 'd', Target.Act(ActionId.PASS)), Triple(cell(0), 'u', Target.Head(0)),
            Triple(Target.Act(ActionId.PASS), 'u', cell(24)), Triple(Target.Act(ActionId.PASS), 'r', null),
            Triple(Target.Head(0), 'd', cell(0)), Triple(Target.Head(0), 'r', Target.Head(1)), Triple(Target.Head(1), 'r', null),
        )
        for ((from, dir, to) in moves) assertEquals("$from $dir", to, Nav.step(board, from, dir))
        // With no cells, primary falls to the first button, and UP from it goes straight to the
        // head row.
        val buttonsOnly = Board(emptyList(), listOf(ActionId.AGAIN))
        assertEquals(Target.Act(ActionId.AGAIN), Nav.primary(buttonsOnly))
        assertEquals(Target.Head(0), Nav.step(buttonsOnly, Target.Act(ActionId.AGAIN), 'u'))
    }
}
