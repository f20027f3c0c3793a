/*
 * Sets up two-screen navigation that starts on the scanner, with a single ScannerViewModel serving
 * both routes so the scanned list is kept when moving between them.
 */
package net.aldeto.cardscaneye.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import net.aldeto.cardscaneye.ui.deck.DeckScreen
import net.aldeto.cardscaneye.ui.scanner.ScannerScreen
import net.aldeto.cardscaneye.ui.scanner.ScannerViewModel

private const val ROUTE_DECK = "deck"
private const val ROUTE_SCANNER = "scanner"

@Composable
fun AppNavigation() {
    val navController = rememberNavController()
    // Obtained outside the NavHost, so both destinations use this same instance rather than one
    // each.
    val viewModel: ScannerViewModel = viewModel()
    // Collected once here: the scanner receives only the count, the deck screen the full list, and
    // both recompose when it changes.
    val scannedCards by viewModel.scannedCards.collectAsState()

    NavHost(
        navController = navController,
        startDestination = ROUTE_SCANNER
    ) {
        composable(ROUTE_SCANNER) {
            ScannerScreen(
                onNavigateToDeck = { navController.navigate(ROUTE_DECK) },
                scannedCount = scannedCards.size,
                viewModel = viewModel
            )
        }
        composable(ROUTE_DECK) {
            DeckScreen(
                scannedCards = scannedCards,
                onBack = { navController.popBackStack() },
                onResetDeck = {
                    viewModel.clearScannedCards()
                    navController.popBackStack()
                }
            )
        }
    }
}
