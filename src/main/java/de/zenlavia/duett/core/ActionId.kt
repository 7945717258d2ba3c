package de.zenlavia.duett.core

/** Die Knöpfe unter dem Brett: ansagen, den Zug beenden, noch eine Partie. */
enum class ActionId { CLUE, PASS, AGAIN }
