/*
 * Lists suits with a French label, a symbol and accepted tokens; NONE has no aliases, so
 * fromString never returns it.
 */
package net.aldeto.cardscaneye.model

enum class Suit(val display: String, val symbol: String, val aliases: List<String>) {
    HEARTS("Cœur", "♥", listOf("♥", "H", "HEARTS", "HEART")),
    DIAMONDS("Carreau", "♦", listOf("♦", "D", "DIAMONDS", "DIAMOND")),
    CLUBS("Trèfle", "♣", listOf("♣", "C", "CLUBS", "CLUB")),
    SPADES("Pique", "♠", listOf("♠", "S", "SPADES", "SPADE")),
    NONE("", "", emptyList()),
    ;

    companion object {
        fun fromString(s: String): Suit? {
            // Uppercasing leaves the symbols unchanged, so both "♥" and " h" give HEARTS;
            // unmatched text gives null.
            val normalized = s.trim().uppercase()
            return entries.find { normalized in it.aliases }
        }
    }
}
