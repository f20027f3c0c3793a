/*
 * Renders a deck summary screen from a set of scanned cards that the caller supplies; the screen
 * keeps no state of its own and only reads that set. DeckScreen works out the counts for three
 * summary chips, then lays out one SuitSection per suit other than NONE. Each SuitSection builds a
 * non-scrolling grid of every rank except JOKER. It asks CardCell to draw each card, marking it
 * scanned when the set holds a card of that rank and suit. The back and reset callbacks go
 * straight to top-bar buttons, and their effect is left to the caller.
 */
package net.aldeto.cardscaneye.ui.deck

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.aldeto.cardscaneye.model.PlayingCard
import net.aldeto.cardscaneye.model.Rank
import net.aldeto.cardscaneye.model.Suit

/**
 * Full 52-card deck summary. Each card is a cell in a grouped grid:
 *   - Scanned  → highlighted background with a border, label in the suit color
 *   - Not scanned → muted background, faded label
 *
 * Session stats (scanned / remaining / total) are pinned at the top.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeckScreen(
    scannedCards: Set<PlayingCard>,
    onBack: () -> Unit,
    onResetDeck: () -> Unit,
) {
    // Cards of the 52-card deck not scanned yet; a scanned joker is not one of them.
    val remaining = PlayingCard.fullDeck.count { it !in scannedCards }

    // The Scaffold's content padding is applied to the Column below so the summary row and suit
    // sections start beneath the top bar instead of under it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Paquet") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The string is the icon's content description, read out by accessibility
                        // services in place of the arrow.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour")
                    }
                },
                actions = {
                    TextButton(onClick = onResetDeck) { Text("Réinitialiser") }
                },
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            // ── Pinned session summary ─────────────────────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Counts every card in the set, including any that is not in the full deck, so
                // this value plus Restantes can differ from the fixed total.
                SummaryChip(label = "Vues",      value = scannedCards.size.toString(), highlight = true)
                SummaryChip(label = "Restantes", value = remaining.toString(),         highlight = false)
                // The size of PlayingCard.fullDeck, from which the remaining count is taken.
                SummaryChip(label = "Total",     value = "52",                         highlight = false)
            }

            // ── Per-suit sections ──────────────────────────────────
            val suits = Suit.entries.filter { it != Suit.NONE }
            // Sections follow the declaration order of Suit, and each one gets the whole scanned
            // set and filters it for its own suit.
            suits.forEach { suit ->
                SuitSection(
                    suit         = suit,
                    scannedCards = scannedCards,
                )
            }
        }
    }
}

/**
 * Draws one stat as a large bold value over a small label. The highlight flag picks a matched
 * background and text colour pair: primaryContainer with onPrimaryContainer, or surfaceVariant
 * with onSurfaceVariant.
 */
@Composable
private fun SummaryChip(label: String, value: String, highlight: Boolean) {
    Column(
        modifier = Modifier
            .background(
                if (highlight)
                    MaterialTheme.colorScheme.primaryContainer
                else
                    MaterialTheme.colorScheme.surfaceVariant,
                RoundedCornerShape(12.dp),
            )
            .padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            value,
            color      = if (highlight) MaterialTheme.colorScheme.onPrimaryContainer
                         else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize   = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            label,
            color    = if (highlight) MaterialTheme.colorScheme.onPrimaryContainer
                       else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }
}

/**
 * Draws a suit's heading and a grid of its cards in one colour, passing that colour down so
 * scanned cells match the heading.
 */
@Composable
private fun SuitSection(suit: Suit, scannedCards: Set<PlayingCard>) {
    val suitColor = when (suit) {
        // Red suits get fixed red, and every other suit takes the theme's onSurface colour, so
        // black suits follow light or dark themes.
        Suit.HEARTS, Suit.DIAMONDS -> Color.Red
        else -> MaterialTheme.colorScheme.onSurface
    }

    Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
        // Section header
        Text(
            text       = "${suit.symbol} ${suit.display}",
            modifier   = Modifier.padding(start = 4.dp, bottom = 4.dp),
            color      = suitColor,
            fontSize   = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )

        // Fixed 7-column grid, scrolling disabled
        LazyVerticalGrid(
            columns             = GridCells.Fixed(7),
            modifier            = Modifier.fillMaxWidth().heightIn(max = 120.dp),
            contentPadding      = PaddingValues(2.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            userScrollEnabled   = false,
        ) {
            // Cells appear in Rank declaration order. With 7 columns, up to 14 ranks fit in two
            // rows: 40 + 4 + 40 plus 2 + 2 padding is 88dp, under the 120dp cap. A third row would
            // need 132dp and, with scrolling off, would be clipped.
            val ranksForSuit = Rank.entries.filter { it != Rank.JOKER }
            items(ranksForSuit) { rank ->
                val card  = PlayingCard(rank, suit)
                // Matches on rank and suit alone, whatever else a scanned card carries. It walks
                // the whole set once for each cell.
                val isDone = scannedCards.any { it.rank == rank && it.suit == suit }
                CardCell(
                    shortName = card.shortName,
                    isScanned = isDone,
                    suitColor = suitColor,
                )
            }
        }
    }
}

/**
 * Draws a fixed 40dp rounded square with the card's short name centred, styled by whether the card
 * has been scanned.
 */
@Composable
private fun CardCell(shortName: String, isScanned: Boolean, suitColor: Color) {
    val bg = if (isScanned)
        MaterialTheme.colorScheme.primaryContainer
    else
        MaterialTheme.colorScheme.surfaceVariant

    // An unscanned cell also gets a 0dp width below, so only scanned cells show an outline.
    val border = if (isScanned)
        MaterialTheme.colorScheme.primary
    else
        Color.Transparent

    // At 40% alpha the unscanned label stays readable but recedes behind scanned cells, which use
    // the full suit colour.
    val textColor = if (isScanned) suitColor
                    else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)

    Box(
        modifier = Modifier
            .size(40.dp)
            .background(bg, RoundedCornerShape(6.dp))
            .border(
                width = if (isScanned) 2.dp else 0.dp,
                color = border,
                shape = RoundedCornerShape(6.dp),
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            shortName,
            color      = textColor,
            fontSize   = 11.sp,
            fontWeight = FontWeight.Medium,
            textAlign  = TextAlign.Center,
        )
    }
}
