package de.zenlavia.duett.tv

import de.zenlavia.duett.core.ActionId
import de.zenlavia.duett.core.Turn

/**
 * The pad's geometry. Rebuilt on every refresh; nothing here
 * remembers a position, only what exists.
 */
data class Board(
    val cells: List<Int>,
    val actions: List<ActionId>,
) {
    /**
     * Both header targets exist on every board, even an idle one.
     */
    val head = listOf(Target.Head(0), Target.Head(1))
    val acts = actions.map(Target::Act)
    /**
     * Equality of targets decides has(), so a cell is matched by slot, not identity.
     */
    val all = cells.map(Target::Cell) + acts + head

    val idle get() = cells.isEmpty() && actions.isEmpty()

    fun has(t: Target) = t in all

    /**
     * Slots lay out five per row: slot 7 is row 1, column 2.
     */
    fun row(slot: Int) = slot / Turn.COLS
    fun col(slot: Int) = slot % Turn.COLS
}
