/*
 * Drives the whole app through startApp: a joker reported to the shared view model raises the
 * scanner's button to "Paquet (1)", which opens the deck summary; the back arrow returns to the
 * scanner, and reopening the deck and resetting empties the view model's set and shows "Paquet
 * (0)".
 */
package net.aldeto.cardscaneye.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import net.aldeto.cardscaneye.model.PlayingCard
import net.aldeto.cardscaneye.model.Rank
import net.aldeto.cardscaneye.model.Suit
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppNavigationTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun scannerOpensTheDeckWhichGoesBackAndResets() {
        val viewModel = rule.startApp()
        // Reported straight to the view model on the UI thread, bypassing the camera.
        rule.runOnUiThread { viewModel.onNewCardScanned(PlayingCard(Rank.JOKER, Suit.NONE)) }

        rule.onNodeWithText("Paquet (1)").performClick()
        rule.onNodeWithText("Vues").assertExists()
        // Only a joker seen: all 52 cards remain (Restantes) beside the Total.
        rule.onAllNodesWithText("52").assertCountEquals(2)
        rule.onNodeWithContentDescription("Retour").performClick()

        rule.onNodeWithText("Paquet (1)").performClick()
        // The reset acts on the same view model the scanner reads, so its count follows.
        rule.onNodeWithText("Réinitialiser").performClick()
        rule.onNodeWithText("Paquet (0)").assertExists()
        assertTrue(viewModel.scannedCards.value.isEmpty())
    }
}
