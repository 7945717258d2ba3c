/*
 * Draws the TV screens of a two-player word game in Jetpack Compose: the start menu with sample
 * tiles, the game table, the rules and log overlays, a toast, and the footer texts. The screens
 * take no input. They read AppState fields such as lobbyRow, lobbyCol, editingCode and focus, and
 * highlight whichever control those fields point at. TableScreen stacks a fixed-height header, the
 * word field and a fixed-height footer. The field fills whatever height is left. statusText and
 * hintText turn a GameState and the current Target into the footer's strings.
 */
package de.zenlavia.duett.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.zenlavia.duett.core.ActionId
import de.zenlavia.duett.core.GameState
import de.zenlavia.duett.core.Ink
import de.zenlavia.duett.core.Key
import de.zenlavia.duett.core.Label
import de.zenlavia.duett.core.Phase
import de.zenlavia.duett.core.Tile
import de.zenlavia.duett.core.Turn
import de.zenlavia.duett.core.WordTile

// Der Tisch am Fernseher.
//
// Das Brett ist 5 x 5 Wörter am Stück. Rundherum Kopfzeile und Fußzeile.

// Seitenverhältnis der Beispielkacheln in der Lobby.
private const val ASPECT = 1.5384616f

/**
 * Header and footer have fixed heights, so only the field shrinks or grows with the screen.
 */
private val HEADER_H = 44.dp
private val FOOTER_H = 76.dp
/**
 * Field uses GAP both as the spacing between tiles and in its size arithmetic. The two must stay
 * the same value, or the tiles no longer fit the space.
 */
private val GAP = 11.dp

/** Die Startseite bevor der Raum steht. */
@Composable
fun LobbyScreen(app: AppState, art: Map<String, ImageBitmap>) {
    // The menu column and the sample art sit side by side, centred as one group with 46dp between
    // them.
    Row(
        Modifier.fillMaxSize().padding(horizontal = 54.dp, vertical = 18.dp),
        Arrangement.spacedBy(46.dp, Alignment.CenterHorizontally),
        Alignment.CenterVertically,
    ) {

        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Label(
                "ZU ZWEIT, ÜBER NETZ, JE EIN BILDSCHIRM",
                11.dp,
                Ink.agent,
                FontWeight.Bold,
                TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.Top) {
                Label("CODENAMES ", 40.dp, Ink.text, FontWeight.Bold)
                Label("DUETT", 40.dp, Ink.agentLight, FontWeight.Bold)
            }
            Spacer(Modifier.height(6.dp))
            Label(
                "Jede Seite sieht ihre eigene Schlüsselkarte. Das Wort dazu sagt ihr euch laut.",
                15.dp,
                Ink.dim,
                align = TextAlign.Center,
                modifier = Modifier.width(420.dp),
            )

            Spacer(Modifier.height(18.dp))
            Panel(padding = 16.dp) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Each button is highlighted by comparing lobbyRow with its row. Row 0 is
                    // quick play, row 1 is the code box and join button, and row 2 is the rules.
                    TvButton(
                        "Schnelles Spiel",
                        app.lobbyRow == 0,
                        modifier = Modifier.width(392.dp),
                        agent = true,
                    )
                    Spacer(Modifier.height(12.dp))
                    Label("— oder gemeinsam im Raum —", 13.dp, Ink.dim)
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CodeBox(
                            code = app.code,
                            selectedIndex = if (app.lobbyRow == 1 && app.lobbyCol < 4) {
                                app.lobbyCol
                            } else {
                                null
                            },
                            focused = app.editingCode,
                        )
                        Spacer(Modifier.width(12.dp))
                        TvButton(
                            "Beitreten",
                            app.lobbyRow == 1 && app.lobbyCol == 4,
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    TvButton(
                        "Spielregeln",
                        app.lobbyRow == 2,
                        modifier = Modifier.width(392.dp),
                    )
                }
            }

            Spacer(Modifier.height(14.dp))
            // The branches are checked in order, so only one message shows. Connecting beats an
            // error, an error beats the loading notice, and the key hint appears only once none of
            // these apply.
            when {
                app.joining -> Label("Verbinde…", 14.dp, Ink.dim)
                app.joinError != null ->
                    Label(app.joinError!!, 14.dp, Ink.kill)
                !app.artReady ->
                    Label("Das Material wird geladen…", 14.dp, Ink.dim)
                app.editingCode -> KeyHint("▲▼ Zeichen · ◀▶ Stelle · OK fertig")
                else -> KeyHint("▲▼ Auswahl · OK bestätigen")
            }
        }

        LobbyArt(art)
    }
}

/** Vier Beispielkacheln neben dem Startmenü. */
@Composable
private fun LobbyArt(art: Map<String, ImageBitmap>) {
    // Nothing is drawn until the art map has entries, so the sample tiles appear only after
    // loading.
    if (art.isEmpty()) return

    val demo = listOf(
        Tile("BLEISTIFT", Key.AGENT, false, listOf(false, false), true, false),
        Tile("MOND", Key.BYSTANDER, false, listOf(false, true), false, false),
        Tile("SCHATTEN", Key.ASSASSIN, false, listOf(false, false), false, false),
        Tile("HAFEN", Key.AGENT, true, listOf(false, false), false, false),
    )

    BoxWithConstraints {
        val gap = 14.dp
        // Each tile gets half the width left after one gap, capped at 168dp. Its height follows
        // from ASPECT. For example, a 300dp maxWidth gives (300 - 14) / 2 = 143dp wide and about
        // 93dp high.
        val w = minOf((maxWidth - gap) / 2, 168.dp)
        val h = w / ASPECT
        Column(verticalArrangement = Arrangement.spacedBy(gap)) {
            for (r in 0..1) {
                Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                    for (c in 0..1) {
                        WordTile(
                            art,
                            demo[r * 2 + c],
                            index = 0,
                            width = w,
                            height = h,
                            active = false,
                            keyed = false,
                        )
                    }
                }
            }
        }
    }
}

/** Der Tisch mitten im Spiel. */
@Composable
fun TableScreen(
    s: GameState,
    art: Map<String, ImageBitmap>,
    app: AppState,
) {
    val focus = app.focus

    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 34.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        TableHeader(s, focus)

        // weight(1f) gives the field all the height the header and footer leave over, and the
        // field then sizes its tiles from that space.
        Box(
            Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            Field(s, art, app)
        }

        TableFooter(s, focus)
    }
}

/** Die 5 x 5 Wörter. Passt sich an Höhe und Breite an, was kleiner ist. */
@Composable
private fun Field(
    state: GameState,
    art: Map<String, ImageBitmap>,
    app: AppState,
) {
    BoxWithConstraints {
        // Four gaps are subtracted before dividing by the row and column count. For example, a
        // 500dp high and 1200dp wide box gives cellH = (500 - 44) / 5 = 91.2dp and cellW = (1200 -
        // 44) / 5 = 231.2dp. The cap of 91.2 * 2.4 = 218.9dp then wins, so w = 218.9dp.
        val cellH = (maxHeight - GAP * 4) / Turn.ROWS
        val cellW = (maxWidth - GAP * 4) / Turn.COLS
        // Breite höchstens das 2,4-Fache der Zellenhöhe.
        val w = minOf(cellW, cellH * 2.4f)

        Column(verticalArrangement = Arrangement.spacedBy(GAP)) {
            for (r in 0 until Turn.ROWS) {
                Row(horizontalArrangement = Arrangement.spacedBy(GAP)) {
                    for (c in 0 until Turn.COLS) {
                        // Tiles are stored row by row, so row 2, column 3 is index 2 * COLS + 3.
                        val cell = r * Turn.COLS + c
                        // If the tile list is shorter than the grid, the missing cells are skipped
                        // instead of throwing.
                        val tile = state.tiles.getOrNull(cell) ?: continue
                        WordTile(
                            art = art,
                            tile = tile,
                            index = state.you,
                            width = w,
                            height = cellH,
                            active = app.focus == Target.Cell(cell),
                            keyed = cell in app.board.cells,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun TableHeader(state: GameState, target: Target?) {
    Row(
        Modifier.fillMaxWidth().height(HEADER_H),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Label(state.name(state.you), 19.dp, Ink.text, FontWeight.Bold, maxLines = 1)
        Label("  &  ", 19.dp, Ink.dim)
        // An index outside the online list counts as offline, so the partner's name is dimmed and
        // gets "(weg)".
        val online = state.other in state.online.indices && state.online[state.other]
        Label(
            if (online) state.name(state.other)
            else "${state.name(state.other)} (weg)",
            19.dp,
            if (online) Ink.text else Ink.dim,
            FontWeight.Bold,
            maxLines = 1,
        )

        // The weighted spacer pushes the counters, time tokens, room code and both buttons to the
        // right edge.
        Spacer(Modifier.weight(1f))

        Label("AGENTEN", 12.dp, Ink.dim, FontWeight.Bold)
        Spacer(Modifier.width(8.dp))
        Label(
            "${state.found}/${state.total}",
            24.dp,
            Ink.text,
            FontWeight.ExtraBold,
        )
        Spacer(Modifier.width(22.dp))
        Label("ZEIT", 12.dp, Ink.dim, FontWeight.Bold)
        Spacer(Modifier.width(8.dp))
        Steine(state.tokens)
        Spacer(Modifier.width(22.dp))
        Label(state.room, 16.dp, Ink.token, FontWeight.Bold)
        Spacer(Modifier.width(22.dp))
        // Target.Head(0) is the log button and Target.Head(1) is the rules button.
        TvButton("Verlauf", target == Target.Head(0), compact = true)
        Spacer(Modifier.width(8.dp))
        TvButton("Regeln", target == Target.Head(1), compact = true)
    }
}

@Composable
private fun TableFooter(state: GameState, target: Target?) {
    // The Triple holds the main line, the dimmed second line and a flag that switches the main
    // line to the danger colour.
    val (status, hint, danger) = statusText(state)

    Row(
        Modifier.fillMaxWidth().height(FOOTER_H),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            Label(
                status,
                21.dp,
                when {
                    // Danger takes precedence, so a loss or the final phase is shown in red even
                    // while it is your own turn.
                    danger -> Ink.kill
                    state.iGive || state.iGuess -> Ink.agentLight
                    else -> Ink.text
                },
                FontWeight.Bold,
                maxLines = 1,
            )
            Spacer(Modifier.height(3.dp))
            Label(hint, 15.dp, Ink.dim, maxLines = 1)
        }

        KeyHint(hintText(state, target), Modifier.width(360.dp))

        Spacer(Modifier.width(18.dp))

        // Which buttons appear comes from Turn.actions, and each one is highlighted when focus is
        // Target.Act with the same id.
        val actions = Turn.actions(state)
        // A missing ready entry counts as not ready. Once you are ready, the rematch button shows
        // a waiting label and is disabled.
        val busy = state.ready.getOrNull(state.you) ?: false
        actions.forEach { id ->
            val label = when (id) {
                ActionId.AGAIN -> if (busy) "Warte …" else "Noch eine Partie"
                ActionId.CLUE -> "Ansagen  ${state.meantCount}"
                ActionId.PASS -> "Schluss für den Zug"
            }
            TvButton(
                label,
                target == Target.Act(id),
                agent = id != ActionId.PASS,
                enabled = !(id == ActionId.AGAIN && busy),
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Überlagerungen
// ---------------------------------------------------------------------------

/** Die Spielregeln als Überlagerung. */
@Composable
fun RulesOverlay() {
    OverlayScrim { RULES() }
}

@Composable
fun LogOverlay(log: List<String>) {
    OverlayScrim {
        Column {
            Label("Verlauf", 26.dp, Ink.agentLight, FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            // With the log reversed, index 0 is the newest entry, and only that one is drawn in
            // the bright text colour.
            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                if (log.isEmpty()) {
                    Label("Noch nichts passiert.", 16.dp, Ink.dim)
                }
                // Das Neueste zuerst, höchstens zwölf Einträge.
                log.asReversed().take(12).forEachIndexed { i, line ->
                    Label(
                        line,
                        16.dp,
                        if (i == 0) Ink.text else Ink.dim,
                        maxLines = 1,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            KeyHint("OK oder Zurück schließt")
        }
    }
}

@Composable
fun Toast(text: String) {
    // The outer box fills the screen only to place the message at the top centre, 26dp from the
    // edge.
    Box(
        Modifier.fillMaxSize().padding(top = 26.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        Box(
            Modifier
                .background(Color(0xF03A1714), RoundedCornerShape(12.dp))
                .padding(horizontal = 24.dp, vertical = 12.dp),
        ) {
            Label(text, 17.dp, Color(0xFFFFD9D5), FontWeight.Bold)
        }
    }
}

/** Fußzeile: was gerade wichtig ist. */
private fun statusText(s: GameState): Triple<String, String, Boolean> = when {
    // The order matters. Waiting for the second player hides everything else, and a win or loss is
    // reported before any phase-specific text.
    s.waiting -> Triple(
        "Warten auf die zweite Person.",
        "Raumcode ${s.room} weitergeben.",
        false,
    )
    s.phase == Phase.WON -> Triple(
        "Alle ${s.total} Agenten gefunden.",
        "Mit ${s.tokens} Zeitstein${if (s.tokens == 1) "" else "en"} übrig.",
        false,
    )
    s.phase == Phase.LOST -> Triple(
        s.reason,
        "Verloren.",
        true,
    )
    // The final phase sets the danger flag, like a loss, so the footer is already red before any
    // wrong guess.
    s.phase == Phase.SUDDEN -> Triple(
        "Endspurt.",
        "Keine Tipps mehr. Ein falsches Wort und die Partie ist vorbei.",
        true,
    )
    s.phase == Phase.CLUE && s.iGive -> Triple(
        "Dein Tipp.",
        "Agenten markieren — das Wort sagst du laut.",
        false,
    )
    s.phase == Phase.CLUE -> Triple(
        "${s.name(s.giver)} überlegt.",
        "Zuhören.",
        false,
    )
    // Every state not matched above falls to the last branch, for example GUESS while the other
    // player guesses. It names 1 - giver as the guesser, which works for player indexes 0 and 1.
    // It adds the open-word count only when meantCount is above zero.
    s.phase == Phase.GUESS && s.iGuess -> Triple(
        "${s.name(s.giver)} sagt ${s.clue} an.",
        "Danebengegriffen heißt Zug vorbei.",
        false,
    )
    else -> Triple(
        "${s.name(1 - s.giver)} rät — Ansage ${s.clue}.",
        "Jetzt nichts mehr sagen." +
            if (s.meantCount > 0) " Noch ${s.meantCount} von deinen gemeinten Wörtern offen." else "",
        false,
    )
}

private fun hintText(s: GameState, target: Target?): String {
    // While waiting for the second player the key hint stays empty, whatever the focus.
    if (s.waiting) return ""
    // The when is used as a value and has no else branch, so it must cover null and every Target
    // subtype. Adding a new subtype means adding its hint here.
    return when (target) {
        null -> "▲ Verlauf · Regeln"
        is Target.Head -> "◀▶ Auswahl · ▼ zurück zum Tisch · OK"
        is Target.Cell -> "◀▶▲▼ Wort · OK bestätigen"
        is Target.Act -> "▲ zurück aufs Feld · OK bestätigen"
    }
}
