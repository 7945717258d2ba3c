/*
 * Stateless Compose building blocks for the TV screens that draw only from their parameters.
 * Focus, selection and progress are decided by the caller and passed in as plain flags or numbers.
 * Colours come from `Ink`, text goes through `Label`, and focus rings come from `ringed`. The
 * composables keep no state, so they can be called in any order.
 */
package de.zenlavia.duett.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.zenlavia.duett.core.Ink
import de.zenlavia.duett.core.Label
import de.zenlavia.duett.core.ringed

/** Shared TV building blocks: Panel, Button, Code-Boxen, Steine und Scrims. */

/** Dunkles Panel mit ruhiger Kontur. */
@Composable
fun Panel(modifier: Modifier = Modifier, padding: Dp = 16.dp, content: @Composable () -> Unit) {
    // The caller's modifier comes first, so its size or placement acts outside the shape. Padding
    // is applied last, which insets the content inside the border.
    Box(
        modifier
            .background(Ink.panel, RoundedCornerShape(16.dp))
            .border(1.dp, Ink.panelEdge, RoundedCornerShape(16.dp))
            .padding(padding),
    ) { content() }
}

/**
 * Draws a button face only: it takes no click handler, and its focus state comes from the caller.
 */
@Composable
fun TvButton(
    text: String,
    focused: Boolean,
    modifier: Modifier = Modifier,
    agent: Boolean = false,
    enabled: Boolean = true,
    compact: Boolean = false,
) {
    val shape = RoundedCornerShape(12.dp)
    // Focus takes precedence over the agent style. With both set, the stronger focus gradient is
    // used. For example, focused=true and agent=false picks the second branch.
    val bg = when {
        focused && agent -> Brush.verticalGradient(listOf(Ink.focus, Color(0xFFE0B23F)))
        focused -> Brush.verticalGradient(listOf(Ink.focus.copy(alpha = 0.92f), Color(0xFFD9A441)))
        agent -> Brush.verticalGradient(listOf(Ink.agent, Color(0xFF256A4C)))
        else -> Brush.verticalGradient(listOf(Color(0xEB252F22), Color(0xEF171F15)))
    }
    // Padding depends on compact: 14×8 dp when compact, 24×13 dp otherwise. Text size follows the
    // same switch, 14 versus 17 dp.
    Box(
        modifier
            .ringed(focused, 12.dp)
            .background(bg, shape)
            .border(
                1.dp,
                if (focused) Ink.focus else Ink.panelEdge,
                shape,
            )
            .padding(horizontal = if (compact) 14.dp else 24.dp, vertical = if (compact) 8.dp else 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Inside this function, enabled changes only the text colour. A disabled button shows dim
        // text even while focused, because that branch is checked first.
        Label(
            s = text,
            size = if (compact) 14.dp else 17.dp,
            color = when {
                !enabled -> Ink.dim
                focused -> Color(0xFF231A08)
                else -> Ink.text
            },
            weight = FontWeight.Bold,
            align = TextAlign.Center,
            maxLines = 1,
        )
    }
}

/** Code-Box: die gewaehlte Ziffer wird hervorgehoben. */
@Composable
fun CodeBox(code: CharArray, selectedIndex: Int?, focused: Boolean, modifier: Modifier = Modifier) {
    // Draws one 56 dp box per character. If selectedIndex is null or matches no index, no box is
    // highlighted.
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        code.forEachIndexed { i, ch ->
            val sel = selectedIndex == i
            val shape = RoundedCornerShape(12.dp)
            // A selected box is styled two ways. When the row is focused, it gets a tinted fill
            // and a focus-coloured border. When the row is not focused, only `ringed` is switched
            // on.
            Box(
                Modifier
                    .ringed(sel && !focused, 12.dp)
                    .size(56.dp)
                    .background(
                        if (sel && focused) Ink.focus.copy(alpha = 0.20f) else Color(0xB80A0F08),
                        shape,
                    )
                    .border(1.dp, if (sel && focused) Ink.focus else Ink.panelEdge, shape),
                contentAlignment = Alignment.Center,
            ) {
                Label(ch.toString(), 26.dp, if (sel && focused) Ink.focus else Ink.text, FontWeight.Bold)
            }
        }
    }
}

/** Steine-Fortschritt: die ersten `filled` Steine sind gefuellt. */
@Composable
fun Steine(filled: Int, count: Int = 9, size: Dp = 14.dp) {
    // The gap scales with the stone size. At the default 14 dp it is 14 × 0.42 = 5.88 dp.
    Row(horizontalArrangement = Arrangement.spacedBy(size * 0.42f), verticalAlignment = Alignment.Top) {
        // Stones with an index below filled are drawn full. A filled value of 0 or less leaves all
        // of them empty, and a value of count or more fills every one.
        repeat(count) { i ->
            Box(
                Modifier
                    .size(size)
                    .background(if (i < filled) Ink.token else Color(0x73000000), CircleShape)
                    .border(1.dp, if (i < filled) Color(0xFF9A6F22) else Color(0x2BFFFFFF), CircleShape),
            )
        }
    }
}

/** Halbtransparenter Scrim, zentrierte max-Breite. */
@Composable
fun OverlayScrim(content: @Composable () -> Unit) {
    // The outer box covers the whole screen with the backdrop colour. The inner card is centred
    // and capped at 860 dp wide.
    Box(
        Modifier
            .fillMaxSize()
            .background(Ink.backdrop)
            .padding(horizontal = 40.dp, vertical = 26.dp),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .widthIn(max = 860.dp)
                .background(Color(0xF5141C12), RoundedCornerShape(22.dp))
                .border(1.dp, Ink.panelEdge, RoundedCornerShape(22.dp))
                .padding(horizontal = 30.dp, vertical = 24.dp),
        ) { content() }
    }
}

/** Dezente Überschrift + Fließtext fuer Spielregeln. */
@Composable
fun RuleLine(head: String, body: String) {
    // The bottom padding spaces out consecutive rule lines when they are stacked in a column.
    Column(Modifier.fillMaxWidth().padding(bottom = 11.dp)) {
        Label(head, 17.dp, Ink.agentLight, FontWeight.Bold)
        Label(body, 14.dp, Ink.dim)
    }
}

/** Tastenhinweis, 540dp breit und zentriert. */
@Composable
fun KeyHint(text: String, modifier: Modifier = Modifier) {
    // The fixed 540 dp width is applied after the caller's modifier.
    Label(text, 14.dp, Ink.dim, align = TextAlign.Center, modifier = modifier.width(540.dp))
}
