/*
 * Lays out the rules overlay as one fixed column: a bold title, five headed paragraphs in the
 * order a round runs (goal, clue, guessing, time, sudden phase), and a closing key hint, with 12
 * dp gaps around the paragraphs.
 */
package de.zenlavia.duett.tv

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.zenlavia.duett.core.Ink
import de.zenlavia.duett.core.Label

/** Die Spielregeln, kurz gefasst, für die Überlagerung. */
@Composable
fun RULES() {
    Column {
        Label("Spielregeln", 26.dp, Ink.agentLight, FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        // The tests AppTest.overlaysCloseAndHoldTheArrows and
        // backClosesEditingAndOverlaysThenLeaves check for the heading "Das Ziel" to tell whether
        // this overlay is open, so renaming it breaks them.
        RuleLine(
            "Das Ziel",
            "Zusammen findet ihr alle 15 Agenten unter den 25 Wörtern. Jede Seite sieht nur ihre " +
                "eigene Schlüsselkarte: grün die eigenen Agenten, rot die Attentäter.",
        )
        RuleLine(
            "Der Tipp",
            "Wer den Tipp gibt, markiert die eigenen Agenten, die gemeint sind, sagt laut ein Wort " +
                "dazu und drückt „Ansagen“ mit der Anzahl.",
        )
        RuleLine(
            "Das Raten",
            "Die andere Seite wählt Wörter. Ein Agent wird umgedreht, und es geht weiter. Ein " +
                "Unbeteiligter beendet den Zug, ein Attentäter die Partie. „Schluss für den Zug“ hört " +
                "von selbst auf.",
        )
        // The counts in these texts (15 agents, 25 words, nine stones) are literal strings, so
        // nothing updates them if the game's numbers change.
        RuleLine(
            "Die Zeit",
            "Jeder beendete Zug kostet einen der neun Zeitsteine, dann gibt die andere Seite den Tipp.",
        )
        RuleLine(
            "Der Endspurt",
            "Sind alle Steine weg, raten beide ohne Tipp weiter. Ein falsches Wort, und die Partie " +
                "ist verloren.",
        )
        Spacer(Modifier.height(12.dp))
        // The hint names OK and Back, matching what AppTest shows: both keys close the overlay.
        KeyHint("OK oder Zurück schließt")
    }
}
