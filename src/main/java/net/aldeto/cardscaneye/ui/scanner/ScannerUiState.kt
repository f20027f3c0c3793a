/*
 * The three states of the scanner screen around the camera permission request.
 */
package net.aldeto.cardscaneye.ui.scanner

sealed interface ScannerUiState {
    data object RequestingPermission : ScannerUiState

    data object Scanning : ScannerUiState

    data object PermissionDenied : ScannerUiState
}
