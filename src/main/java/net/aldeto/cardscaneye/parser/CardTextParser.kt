package net.aldeto.cardscaneye.parser

import net.aldeto.cardscaneye.model.PlayingCard
import net.aldeto.cardscaneye.model.Rank
import net.aldeto.cardscaneye.model.Suit

object CardTextParser {

    // Groupe 1 : rang. Accepte aussi V/D/R pour J/Q/K.
    private const val RANK_PATTERN = "(?i)(10|[A2-9JQKVDRa])"
    // Groupe 2 : couleur. Accepte :
    //   - symboles Unicode standard (♥♦♣♠)
    //   - lettres H/D/C/S (majuscules ou minuscules)
    //   - V/v/Y/y, interprétés comme cœur
    private const val SUIT_PATTERN = "([♥♦♣♠HDCShdcsvyVY])"

    // "7H", "7♥", "A♠" — rang + couleur sur la même ligne
    private val SAME_LINE_REGEX = Regex("$RANK_PATTERN\\s*$SUIT_PATTERN")

    // Rang seul sur une ligne (ex. "5" ou "10" isolé)
    private val RANK_ONLY_REGEX = Regex("^\\s*$RANK_PATTERN\\s*$")

    // Couleur seule sur une ligne
    private val SUIT_ONLY_REGEX = Regex("^\\s*$SUIT_PATTERN\\s*$")

    // Joker : mot entier uniquement
    private val JOKER_REGEX = Regex("""(?i)\bJOKER\b|\bJOKR\b""")

    /**
     * Parse le texte OCR et retourne une [PlayingCard] ou null si non reconnu.
     * Couvre :
     *   - "7♥"  / "7H"  (rang + couleur sur la même ligne, avec ou sans espace)
     *   - rang puis couleur sur des lignes séparées
     *   - Joker en texte
     */
    fun parse(ocrText: String): PlayingCard? {
        // Blank input can never match, so it returns before any regex runs.
        if (ocrText.isBlank()) return null

        // 1. Joker (prioritaire)
        if (JOKER_REGEX.containsMatchIn(ocrText)) {
            // The joker check runs first, so any text containing JOKER wins even if a rank and
            // suit also appear.
            return PlayingCard(Rank.JOKER, Suit.NONE)
        }

        // 2. Rang + couleur sur la même ligne ("7♥", "A♠", "10♣")
        // On cherche ligne par ligne.
        for (line in ocrText.lines()) {
            // Only the first match on each line is tried. If it fails to normalise, the search
            // moves to the next line, not to a later match on the same line.
            val match = SAME_LINE_REGEX.find(line) ?: continue
            val rank = normalizeRank(match.groupValues[1]) ?: continue
            // "D" is read as diamonds here because it is in the suit group. As a rank, it means
            // queen.
            val suit = normalizeSuit(match.groupValues[2]) ?: continue
            return PlayingCard(rank, suit)
        }

        // 3. Rang et couleur sur des lignes séparées (fallback)
        // Évite le faux positif "J seul + couleur à 3+ lignes de distance".
        val lines = ocrText.lines().map { it.trim() }.filter { it.isNotEmpty() }
        // Blank lines are dropped first, so the two-line window counts only lines with text.
        for (i in lines.indices) {
            val rankMatch = RANK_ONLY_REGEX.find(lines[i]) ?: continue
            val rank = normalizeRank(rankMatch.groupValues[1]) ?: continue
            // On cherche les couleurs dans les 2 lignes suivantes (pour tolérer une ligne de bruit)
            for (j in (i + 1)..minOf(i + 2, lines.lastIndex)) {
                val suitMatch = SUIT_ONLY_REGEX.find(lines[j]) ?: continue
                val suit = normalizeSuit(suitMatch.groupValues[1]) ?: continue
                return PlayingCard(rank, suit)
            }
        }

        return null
    }

    /**
     * Variante de [parse] qui, si aucune couleur n'est lisible, déduit la couleur
     * d'un indice rouge/noir.
     *
     * @param isRedSuit true si la carte est rouge (→ cœur), sinon pique.
     */
    fun parseWithColorHint(ocrText: String, isRedSuit: Boolean): PlayingCard? {
        // D'abord tenter le parsing normal (gère les cartes avec symboles lisibles)
        if (ocrText.isNotBlank()) {
            // The colour hint is used only when no suit can be read, so a readable suit always
            // overrides isRedSuit.
            val card = parse(ocrText)
            if (card != null) return card
        }
        // Fallback : Joker
        if (ocrText.isNotBlank() && JOKER_REGEX.containsMatchIn(ocrText)) {
            return PlayingCard(Rank.JOKER, Suit.NONE)
        }
        // Extraire le rang seul sur une ligne
        val rank = extractRankOnly(ocrText) ?: return null
        // Only hearts or spades can come from the hint, so a diamonds or clubs card read this way
        // gets the wrong suit within its colour.
        val suit = if (isRedSuit) Suit.HEARTS else Suit.SPADES
        return PlayingCard(rank, suit)
    }

    /** Extrait le rang de la première ligne ne contenant qu'un rang. */
    private fun extractRankOnly(ocrText: String): Rank? {
        for (line in ocrText.lines()) {
            // The first rank-only line wins, even if it fails to normalise. In that case null is
            // returned without looking further.
            val match = RANK_ONLY_REGEX.find(line.trim()) ?: continue
            return normalizeRank(match.groupValues[1])
        }
        return null
    }

    /**
     * Uppercasing makes "v", "d" and "r" map like J, Q and K, matching the case-insensitive
     * RANK_PATTERN.
     */
    private fun normalizeRank(raw: String): Rank? = when (raw.trim().uppercase()) {
        "A" -> Rank.ACE
        "2" -> Rank.TWO
        "3" -> Rank.THREE
        "4" -> Rank.FOUR
        "5" -> Rank.FIVE
        "6" -> Rank.SIX
        "7" -> Rank.SEVEN
        "8" -> Rank.EIGHT
        "9" -> Rank.NINE
        "10" -> Rank.TEN
        "J", "V" -> Rank.JACK
        "Q", "D" -> Rank.QUEEN
        "K", "R" -> Rank.KING
        else -> null
    }

    /**
     * Matching is case-sensitive, but both cases are listed explicitly for each letter.
     */
    private fun normalizeSuit(raw: String): Suit? = when (raw.trim()) {
        "♥", "H", "h" -> Suit.HEARTS
        "♦", "D", "d" -> Suit.DIAMONDS
        "♣", "C", "c" -> Suit.CLUBS
        "♠", "S", "s" -> Suit.SPADES
        // V/v/Y/y interprétés comme cœur
        "V", "v", "Y", "y" -> Suit.HEARTS
        else -> null
    }
}
