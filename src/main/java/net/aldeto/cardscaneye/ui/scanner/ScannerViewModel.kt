/*
 * Holds the scanner screen's state as StateFlows: the permission stage, the set of cards found so
 * far, the latest detections and OCR text, and three saved toggles. The UI passes camera results
 * in through the on... callbacks and reads the flows. Each toggle starts from SharedPreferences,
 * and each setter writes its change back. The two announcement modes are never both switched on by
 * these setters. When notifications are on, a watch notification is sent for each scanned card.
 */
package net.aldeto.cardscaneye.ui.scanner

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.aldeto.cardscaneye.camera.CardClassifier
import net.aldeto.cardscaneye.model.PlayingCard
import net.aldeto.cardscaneye.notification.WatchNotificationManager

class ScannerViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * This private settings file is read once, at construction, to seed the three toggle flows.
     */
    private val prefs: SharedPreferences =
        application.getSharedPreferences("cardscaneye_settings", Context.MODE_PRIVATE)

    private val watchNotificationManager = WatchNotificationManager(application)

    /**
     * The state stays RequestingPermission until onPermissionGranted or onPermissionDenied moves
     * it.
     */
    private val _uiState = MutableStateFlow<ScannerUiState>(ScannerUiState.RequestingPermission)
    val uiState: StateFlow<ScannerUiState> = _uiState.asStateFlow()

    /**
     * Because this is a set, a card equal to one already held is not added twice.
     */
    private val _scannedCards = MutableStateFlow<Set<PlayingCard>>(emptySet())
    val scannedCards: StateFlow<Set<PlayingCard>> = _scannedCards.asStateFlow()

    private val _lastOcrText = MutableStateFlow<String?>(null)

    /** Texte OCR brut le plus récent. */
    val lastOcrText: StateFlow<String?> = _lastOcrText.asStateFlow()

    private val _currentDetections = MutableStateFlow<List<CardClassifier.Detection>>(emptyList())
    val currentDetections: StateFlow<List<CardClassifier.Detection>> = _currentDetections.asStateFlow()

    private val _lastScannedCard = MutableStateFlow<PlayingCard?>(null)
    val lastScannedCard: StateFlow<PlayingCard?> = _lastScannedCard.asStateFlow()

    /**
     * When nothing is stored, Annonce defaults to on, while Annonce+ and notifications default to
     * off.
     */
    private val _announcementEnabled = MutableStateFlow(prefs.getBoolean(PREF_ANNOUNCEMENT, true))
    val announcementEnabled: StateFlow<Boolean> = _announcementEnabled.asStateFlow()

    private val _announcementPlusEnabled = MutableStateFlow(prefs.getBoolean(PREF_ANNOUNCEMENT_PLUS, false))

    /** Mode Annonce+ ; exclusif avec le mode Annonce. */
    val announcementPlusEnabled: StateFlow<Boolean> = _announcementPlusEnabled.asStateFlow()

    private val _notificationEnabled = MutableStateFlow(prefs.getBoolean(PREF_NOTIFICATION, false))
    val notificationEnabled: StateFlow<Boolean> = _notificationEnabled.asStateFlow()

    fun onPermissionGranted() {
        _uiState.value = ScannerUiState.Scanning
    }

    fun onPermissionDenied() {
        _uiState.value = ScannerUiState.PermissionDenied
    }

    fun onDetections(detections: List<CardClassifier.Detection>) {
        _currentDetections.value = detections
    }

    fun onNewCardScanned(card: PlayingCard) {
        // Adding builds a new set, so the flow gets a new value. If the card was already present,
        // the new set equals the old one and collectors see no change. lastScannedCard is still
        // updated in that case.
        _scannedCards.value = _scannedCards.value + card
        _lastScannedCard.value = card
        // The toggle is checked at scan time, so a repeated card can notify again.
        if (_notificationEnabled.value) {
            watchNotificationManager.notify(card)
        }
    }

    fun onOcrText(text: String) {
        _lastOcrText.value = text
    }

    /** Vide l'ensemble des cartes scannées. */
    fun clearScannedCards() {
        // lastScannedCard is left as it is.
        _scannedCards.value = emptySet()
    }

    fun setAnnouncementEnabled(enabled: Boolean) {
        _announcementEnabled.value = enabled
        // Turning Annonce on forces Annonce+ off. Turning it off leaves Annonce+ alone, so both
        // may be off. For example, with Annonce+ on, calling this with true writes announcement
        // true and plus false.
        if (enabled) {
            _announcementPlusEnabled.value = false
        }
        // Both modes are stored as they are in memory.
        prefs.edit()
            .putBoolean(PREF_ANNOUNCEMENT, enabled)
            .putBoolean(PREF_ANNOUNCEMENT_PLUS, _announcementPlusEnabled.value)
            .apply()
    }

    /**
     * Mirror of setAnnouncementEnabled.
     */
    fun setAnnouncementPlusEnabled(enabled: Boolean) {
        _announcementPlusEnabled.value = enabled
        // The mirror rule applies here: switching Annonce+ on clears Annonce, and both keys are
        // saved together so the stored pair matches memory.
        if (enabled) {
            _announcementEnabled.value = false
        }
        prefs.edit()
            .putBoolean(PREF_ANNOUNCEMENT_PLUS, enabled)
            .putBoolean(PREF_ANNOUNCEMENT, _announcementEnabled.value)
            .apply()
    }

    fun setNotificationEnabled(enabled: Boolean) {
        _notificationEnabled.value = enabled
        // Only this one key is written; apply() saves it asynchronously.
        prefs.edit().putBoolean(PREF_NOTIFICATION, enabled).apply()
    }

    companion object {
        private const val PREF_ANNOUNCEMENT = "announcement_enabled"
        private const val PREF_ANNOUNCEMENT_PLUS = "announcement_plus_enabled"
        private const val PREF_NOTIFICATION = "notification_enabled"
    }
}
