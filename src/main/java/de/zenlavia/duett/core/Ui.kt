package de.zenlavia.duett.core

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A Dp's raw value is reused as sp, so labels scale with the font setting while callers pass dp.
 */
private fun style(size: Float, color: Color, weight: FontWeight) =
    TextStyle(color = color, fontSize = size.sp, fontWeight = weight)

/** A text label in the house style. */
@Composable
fun Label(
    s: String,
    size: Dp = 14.dp,
    color: Color = Ink.text,
    weight: FontWeight = FontWeight.Normal,
    align: TextAlign = TextAlign.Start,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
) = BasicText(
    s, modifier = modifier, maxLines = maxLines,
    style = style(size.value, color, weight).copy(textAlign = align),
)

/**
 * A glowing outline hugging a rounded rect: layered strokes that fade as they
 * spread outward, then a solid rim close to the edge.
 */
fun Modifier.halo(color: Color, radius: Dp) = drawBehind {
    val r = radius.toPx()
    val steps = 16
    val spread0 = size.height * 0.09f
    repeat(steps) { i ->
        val t = (steps - i) / steps.toFloat()
        val spread = spread0 * t
        val falloff = (1f - t) * (1f - t)
        drawRoundRect(
            color = color.copy(alpha = 0.7f * falloff),
            topLeft = Offset(-spread, -spread),
            size = Size(size.width + 2 * spread, size.height + 2 * spread),
            cornerRadius = CornerRadius(r + spread),
            style = Stroke(width = spread0 / steps * 2.4f),
        )
    }
    // The solid rim sits 2.2% of the height outside the bounds, inside the soft layers.
    val s = size.height * 0.022f
    drawRoundRect(
        color = color.copy(alpha = 1f),
        topLeft = Offset(-s, -s),
        size = Size(size.width + 2 * s, size.height + 2 * s),
        cornerRadius = CornerRadius(r + s),
        style = Stroke(width = s * 1.7f),
    )
}

/** The pencil ring, drawn like the pencil: one stroke, lifted slightly, with a
 *  faint ghost where it started. Imperfect on purpose. */
fun Modifier.pencilRing(shown: Boolean, color: Color) = drawWithContent {
    // The content is drawn first so the ring lies on top of it.
    drawContent()
    if (!shown) return@drawWithContent
    val w = size.width
    val h = size.height
    val lw = h * 0.028f
    // Two passes draw the main stroke at 0.72 alpha and a fainter copy, shifted left and down by
    // under one line width.
    listOf(Triple(0f, 0f, 0.72f), Triple(-lw * 0.8f, lw * 0.6f, 0.34f)).forEach { (dx, dy, a) ->
        drawPath(
            path = Path().apply {
                // The oval is inset by 1.5% of the width and 3% of the height, so the stroke stays
                // mostly inside the bounds.
                addOval(Rect(0.015f * w + dx, 0.03f * h + dy, 0.985f * w + dx, 0.97f * h + dy))
            },
            color = color.copy(alpha = a),
            style = Stroke(width = lw, cap = StrokeCap.Round),
        )
    }
}

/** A selection ring drawn just outside the bounds in the focus ink. */
fun Modifier.ringed(active: Boolean, radius: Dp) = drawBehind {
    if (!active) return@drawBehind
    // The ring sits 3 dp outside the bounds, and its corner radius grows by the same amount so the
    // ring stays parallel to the card's corners.
    val inset = 3.dp.toPx()
    drawRoundRect(
        color = Ink.focus,
        topLeft = Offset(-inset, -inset),
        size = Size(size.width + 2 * inset, size.height + 2 * inset),
        cornerRadius = CornerRadius(radius.toPx() + inset),
        style = Stroke(width = 3.dp.toPx()),
    )
}

/**
 * One word card. The tilt comes from the word's hash; the card lifts and
 * glows when active, and shows the agent or assassin card once turned.
 */
@Composable
fun WordTile(
    art: Map<String, ImageBitmap>,
    tile: Tile,
    index: Int,
    width: Dp,
    height: Dp,
    active: Boolean,
    keyed: Boolean,
    modifier: Modifier = Modifier,
) {
    val r = height * 0.055f
    val h = hash(tile.word)
    // h is never negative, so each remainder is 0..4; subtracting 2 centres it, giving a tilt of
    // -1.2, -0.6, 0, 0.6 or 1.2 dp. Shifting by 3 and by 9 lets the two axes use different bits of
    // the same hash.
    val tiltX = (((h shr 3) % 5).toInt() - 2).dp * 0.6f
    val tiltY = (((h shr 9) % 5).toInt() - 2).dp * 0.6f
    // A tile fades once this player has marked it, unless it is still face up or carries the agent
    // colour. The index check keeps an index other than 0 or 1 from throwing.
    val faded = !tile.found && index in tile.marked.indices && tile.marked[index] && tile.mine != Key.AGENT

    // The halo is applied before the clip in the face's modifier chain, so the glow drawn outside
    // the bounds is not cut off by the rounded clip.
    Box(
        modifier = modifier
            .size(width, height)
            .offset(tiltX, tiltY)
            .graphicsLayer {
                scaleX = if (active) 1.035f else 1f
                scaleY = if (active) 1.035f else 1f
                alpha = if (faded) 0.72f else 1f
            },
        contentAlignment = Alignment.Center,
    ) {
        // The card face: paper texture clipped to the rounded corners.
        Box(
            modifier = Modifier.fillMaxSize()
                .then(if (active) Modifier.halo(Ink.focus, r) else Modifier)
                .clip(RoundedCornerShape(r))
                .background(Ink.paper),
            contentAlignment = Alignment.Center,
        ) {
            // h fits in 32 bits, so toInt() can come out negative; clearing the sign bit keeps the
            // argument in 0..Int.MAX_VALUE. The same word always gets the same paper.
            art[Art.paper(h.toInt() and Int.MAX_VALUE)]?.let {
                Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            val mine = when (tile.mine) {
                Key.AGENT -> Ink.agent; Key.ASSASSIN -> Ink.kill; else -> null
            }
            // The colour tint shows only while the card is face up. A found or fatal card shows
            // its art instead.
            if (mine != null && !tile.found && !tile.fatal) Box(
                Modifier.fillMaxSize().drawBehind {
                    // A tint fading across the card, then an edge in the same color.
                    drawRect(Brush.horizontalGradient(listOf(mine.copy(alpha = 0.34f), mine.copy(alpha = 0.12f))))
                    drawRoundRect(
                        color = mine.copy(alpha = 0.85f),
                        cornerRadius = CornerRadius(r.toPx()),
                        style = Stroke(width = height.toPx() * 0.035f),
                    )
                },
            )

            // The word itself, while the card is still face up.
            if (!tile.found && !tile.fatal) Label(
                s = tile.word.uppercase(),
                size = wordSize(tile.word, width, height, tile.mine != Key.BYSTANDER),
                color = Ink.print,
                weight = FontWeight.ExtraBold,
                align = TextAlign.Center,
                maxLines = 2,
                // leave room at the start for the corner seal when the tile carries one
                modifier = Modifier.padding(
                    end = width * 0.05f,
                    start = if (tile.mine == Key.BYSTANDER) width * 0.05f else width * 0.13f,
                ),
            )

            // Turned over: the agent or assassin card covers the face, edged in its ink.
            if (tile.found) art[Art.AGENT_CARD]?.let {
                Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                Box(Modifier.fillMaxSize().drawBehind {
                    drawRoundRect(
                        Ink.agentLight.copy(alpha = 0.75f), cornerRadius = CornerRadius(r.toPx()),
                        style = Stroke(width = height.toPx() * 0.035f),
                    )
                })
            } else if (tile.fatal) art[Art.ASSASSIN_CARD]?.let {
                Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                Box(Modifier.fillMaxSize().drawBehind {
                    drawRoundRect(
                        Ink.kill.copy(alpha = 0.75f), cornerRadius = CornerRadius(r.toPx()),
                        style = Stroke(width = height.toPx() * 0.035f),
                    )
                })
            }
        }

        // Face up: the corner seal for a marked color, and the players' tokens.
        if (!tile.found && !tile.fatal) {
            val (seal, sealSize) = when (tile.mine) {
                // The photo is drawn larger than the seal and narrower (82% of its height) further
                // down.
                Key.AGENT -> art[Art.PHOTO] to height * 0.72f
                Key.ASSASSIN -> art[Art.SEAL] to height * 0.60f
                else -> null to 0.dp
            }
            seal?.let { s ->
                // Overhang the top-start corner; the photo and the seal lean opposite ways.
                Box(
                    Modifier.align(Alignment.TopStart)
                        .offset(
                            x = -sealSize * 0.30f,
                            y = -sealSize * 0.38f,
                        )
                        .size(if (tile.mine == Key.AGENT) sealSize * 0.82f else sealSize, sealSize)
                        .rotate(if (tile.mine == Key.AGENT) -7f else 8f),
                    contentAlignment = Alignment.TopStart,
                ) { Image(s, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
            }

            // Tokens: this player's mark, then the partner's.
            Row(
                Modifier.align(Alignment.TopEnd).padding(height * 0.05f),
                horizontalArrangement = Arrangement.spacedBy(height * 0.02f),
            ) {
                if (index in tile.marked.indices && tile.marked[index]) art[Art.TOKEN_MINE]?.let {
                    Image(it, null, Modifier.size(height * 0.26f).graphicsLayer {
                        alpha = 0.85f
                    })
                }
                // The partner is the other of the two seats, 1 - index; the bounds check also
                // covers an index outside 0..1.
                if (1 - index in tile.marked.indices && tile.marked[1 - index]) art[Art.TOKEN]?.let {
                    Image(it, null, Modifier.size(height * 0.26f))
                }
            }
        }

        // The pencil's own mark: an imperfect stroke that lifts and lands.
        Box(Modifier.fillMaxSize().pencilRing(tile.meant, Ink.pencil))

        // A faint focus outline when keyed but not active.
        if (keyed && !active) Box(
            Modifier.fillMaxSize().drawBehind {
                drawRoundRect(
                    Ink.focus.copy(alpha = 0.22f), cornerRadius = CornerRadius(r.toPx()),
                    style = Stroke(width = 2.dp.toPx()),
                )
            },
        )
    }
}

/**
 * Font size that fits `word` on the tile: longer words shrink, and words over
 * nine letters are sized for two lines.
 */
private fun wordSize(word: String, width: Dp, height: Dp, hasSeal: Boolean): Dp {
    val h = height * 0.26f
    // Words over nine letters wrap onto two lines, so only the longer half has to fit. For 12
    // letters that is (12 + 1) / 2 = 6 characters.
    val chars = if (word.length > 9) (word.length + 1) / 2 else word.length
    // Each glyph is taken as 0.62 of the font size. A floor of 2 characters stops a one-letter or
    // empty word from growing huge or dividing by zero. Example: width 100 dp, no seal, 6 chars
    // gives 90 / 3.72 ≈ 24.2 dp. A seal takes 10% more of the width.
    val fit = (width * (if (hasSeal) 0.80f else 0.90f)) / (chars.coerceAtLeast(2) * 0.62f)
    // The result is the smaller of the height cap and the width fit, but never below 9 dp.
    return minOf(h, fit).coerceAtLeast(9.dp)
}

/** A 31-based string hash kept to 32 unsigned bits. */
fun hash(s: String): Long {
    var h = 0L
    // Long arithmetic may wrap on long words, but wrapping keeps the low 32 bits, so after the
    // mask the result equals the 31-based char hash read as unsigned.
    for (c in s) h = h * 31 + c.code
    return h and 0xFFFFFFFFL
}
