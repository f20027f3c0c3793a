package net.aldeto.cardscaneye.ui.scanner

/**
 * Scanner screen phases; RequestingPermission is the starting state until a permission callback
 * moves it on.
 */
sealed interface ScannerUiState {
    data object RequestingPermission : net.aldeto.cardscaneye.ui.scanner.ScannerUiState

    data object Scanning : net.aldeto.cardscaneye.ui.scanner.ScannerUiState

    data object PermissionDenied : net.aldeto.cardscaneye.ui.scanner.ScannerUiState
}
