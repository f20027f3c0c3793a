/*
 * Models one card as a rank plus a suit, and derives its display, spoken and short labels and the
 * standard deck from those two values.
 */
package net.aldeto.cardscaneye.model

data class PlayingCard(val rank: Rank, val suit: Suit) {

    val displayName: String get() = if (rank == Rank.JOKER) "Joker" else "${rank.display} de ${suit.display}"
    /**
     * Only the ace label contains "As", so "As de Pique" becomes "Asse de Pique".
     */
    val ttsName: String get() = displayName.replace("As", "Asse")
    val shortName: String get() = if (rank == Rank.JOKER) "JO" else "${rank.display}${suit.symbol}"

    companion object {
        /**
         * Built once on first use: 4 real suits times 13 non-joker ranks gives 52 cards, grouped
         * by suit.
         */
        val fullDeck: List<PlayingCard> by lazy {
            val suits = Suit.entries.filter { it != Suit.NONE }
            val ranks = Rank.entries.filter { it != Rank.JOKER }
            suits.flatMap { suit -> ranks.map { rank -> PlayingCard(rank, suit) } }
        }
    }
}
