/*
 * Lists card ranks with a French display label and the text tokens that map to each, so recognized
 * text can be turned into a Rank.
 */
package net.aldeto.cardscaneye.model

enum class Rank(val display: String, val aliases: List<String>) {
    ACE("As", listOf("A", "ACE", "1")),
    TWO("2", listOf("2")),
    THREE("3", listOf("3")),
    FOUR("4", listOf("4")),
    FIVE("5", listOf("5")),
    SIX("6", listOf("6")),
    SEVEN("7", listOf("7")),
    EIGHT("8", listOf("8")),
    NINE("9", listOf("9")),
    TEN("10", listOf("10")),
    JACK("Valet", listOf("J", "JACK")),
    QUEEN("Dame", listOf("Q", "QUEEN")),
    KING("Roi", listOf("K", "KING")),
    JOKER("Joker", listOf("JOKER", "JO", "JOKR")),
    ;

    companion object {
        fun fromString(s: String): Rank? {
            // Matching ignores surrounding spaces and letter case, so " jack " gives JACK and "1"
            // gives ACE; text in no alias list gives null.
            val normalized = s.trim().uppercase()
            return entries.find { normalized in it.aliases }
        }
    }
}
