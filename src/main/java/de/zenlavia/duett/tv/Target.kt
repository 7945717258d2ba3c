package de.zenlavia.duett.tv

import de.zenlavia.duett.core.ActionId

/** Focusable targets: header entries, board cells and action buttons. */
sealed interface Target {
    /**
     * Position in the board's header list.
     */
    data class Head(val index: Int) : Target

    /**
     * Index into the game's tiles.
     */
    data class Cell(val slot: Int) : Target

    data class Act(val id: ActionId) : Target
}
