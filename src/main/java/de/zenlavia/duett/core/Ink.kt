package de.zenlavia.duett.core

import androidx.compose.ui.graphics.Color

/** Die Farben der Oberfläche. */
object Ink {
    /** Der Filz. */
    val felt = Color(0xFF0F150E)
    /** Flächen, die auf dem Filz liegen. */
    val panel = Color(0xEF1C241A)
    /** Die Trennlinie darunter. */
    val panelEdge = Color(0xFF32402E)
    /** Das Papier der Karten. */
    val paper = Color(0xFFEFE6D0)
    /** Der Druck darauf. */
    val print = Color(0xFF241D14)
    /** Text, der direkt in den Filz geht. */
    val text = Color(0xFFEEE8DA)
    /** Gedämpfter Text. */
    val dim = Color(0xFF98A48F)

    /** Agenten, Attentäter und Marken. */
    val agent = Color(0xFF3D9A70)
    /**
     * The lighter shade of agent, for the same card kind.
     */
    val agentLight = Color(0xFF6FD3A3)
    /**
     * Used for the assassin.
     */
    val kill = Color(0xFFE0574C) // Weinrot
    val token = Color(0xFFD9A441)

    /** Halbtransparenter Hintergrund. */
    val backdrop = Color(0xE60A0E08)
    /** Hervorhebung. */
    val focus = Color(0xFFFFD76A)
    /** Der Bleistift auf den Karten. */
    val pencil = Color(0xFF7A1F18)
}
