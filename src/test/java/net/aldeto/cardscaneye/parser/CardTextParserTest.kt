/*
 * Checks that CardTextParser.parse reads rank and suit from OCR text in symbol or letter form,
 * across spaces and line breaks, lets a joker win over other text and gives null for blank text;
 * and that parseWithColorHint falls back to hearts for red or spades for black only when no suit
 * was read.
 */
package net.aldeto.cardscaneye.parser

import net.aldeto.cardscaneye.model.PlayingCard
import net.aldeto.cardscaneye.model.Rank
import net.aldeto.cardscaneye.model.Suit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CardTextParserTest {

    @Test
    fun readsCardsFromOcrText() {
        assertEquals(PlayingCard(Rank.SEVEN, Suit.HEARTS), CardTextParser.parse("7♥"))
        assertEquals(PlayingCard(Rank.TEN, Suit.CLUBS), CardTextParser.parse("10 C"))
        assertEquals(PlayingCard(Rank.QUEEN, Suit.SPADES), CardTextParser.parse("Q\nbruit\n♠"))
        assertEquals(PlayingCard(Rank.JOKER, Suit.NONE), CardTextParser.parse("JOKER 7♥"))
        assertNull(CardTextParser.parse("  \n"))
    }

    @Test
    fun colourHintGivesTheSuitOnlyWhenNoneIsRead() {
        assertEquals(PlayingCard(Rank.KING, Suit.HEARTS), CardTextParser.parseWithColorHint("K", isRedSuit = true))
        assertEquals(PlayingCard(Rank.FIVE, Suit.SPADES), CardTextParser.parseWithColorHint("5", isRedSuit = false))
        assertEquals(PlayingCard(Rank.FIVE, Suit.DIAMONDS), CardTextParser.parseWithColorHint("5♦", isRedSuit = false))
        assertNull(CardTextParser.parseWithColorHint("", isRedSuit = true))
    }
}
