/*
 * Exercises the scanner inside the full app through startApp: the camera answer picks the scanner
 * or the refusal message, detections show in the overlay, reported cards are spoken through
 * Robolectric's TextToSpeech shadow, Montre requests the notification permission and posts one
 * notification per later card, and leaving the scanner undoes its window flag and engine. Option
 * values are checked by building a fresh view model on the same Application, which rereads what
 * was stored.
 */
package net.aldeto.cardscaneye.ui

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.speech.tts.TextToSpeech
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import net.aldeto.cardscaneye.camera.CardClassifier
import net.aldeto.cardscaneye.model.PlayingCard
import net.aldeto.cardscaneye.model.Rank
import net.aldeto.cardscaneye.model.Suit
import net.aldeto.cardscaneye.ui.scanner.ScannerViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class ScannerScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Checks that exactly the expected permission was requested, then feeds the answer back
     * through the activity so the screen's permission launcher receives it.
     */
    private fun answerPermission(permission: String, result: Int) {
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(permission), request.requestedPermissions.toList())
        @Suppress("DEPRECATION")
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        // Lets the recomposition caused by the answer finish before anything is asserted.
        rule.waitForIdle()
    }

    @Test
    fun cameraGrantedOnRequestShowsTheScannerAndItsDetections() {
        val viewModel = rule.startApp(grantCamera = false)
        answerPermission(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED)
        rule.onNodeWithText("Paquet (0)").assertExists()
        rule.onNodeWithText("Annonce").assertExists()
        rule.onNodeWithText("Montre").assertExists()
        // A detection is pushed straight to the view model; label 7H shows as the card's short
        // name and 0.9 as 90%.
        rule.runOnUiThread { viewModel.onDetections(listOf(CardClassifier.Detection("7H", 0.9f, 0.5f))) }
        rule.onNodeWithText("7♥ (90%)").assertExists()
    }

    @Test
    fun cameraRefusedShowsTheMessage() {
        rule.startApp(grantCamera = false)
        answerPermission(Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED)
        rule.onNodeWithText("Permission caméra refusée", substring = true).assertExists()
    }

    @Test
    fun reportedCardsAreSpokenAndAnnoncePlusAddsTheCount() {
        val viewModel = rule.startApp()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The engine's init listener is fired by hand with SUCCESS; until then the screen holds no
        // engine and would speak nothing.
        rule.runOnUiThread { shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS) }

        rule.runOnUiThread { viewModel.onNewCardScanned(PlayingCard(Rank.ACE, Suit.HEARTS)) }
        rule.waitForIdle()
        // Only plain Annonce is expected to be on here, so the card's spoken name alone is said.
        assertEquals("Asse de Cœur", shadowOf(tts).lastSpokenText)

        rule.onNodeWithText("Annonce+").performClick()
        rule.runOnUiThread { viewModel.onNewCardScanned(PlayingCard(Rank.SEVEN, Suit.CLUBS)) }
        rule.waitForIdle()
        // After Annonce+ is tapped the count is appended; two cards have been reported by now.
        assertEquals("7 de Trèfle, 2 cartes vues", shadowOf(tts).lastSpokenText)
        val reread = ScannerViewModel(viewModel.getApplication())
        assertTrue(reread.announcementPlusEnabled.value)
        // A fresh view model reads the stored flags: Annonce+ on and plain Annonce turned off by
        // it.
        assertFalse(reread.announcementEnabled.value)
    }

    @Test
    fun montreAsksForNotificationsAndPostsEachReportedCard() {
        val viewModel = rule.startApp()
        val notifications = shadowOf(viewModel.getApplication<Application>().getSystemService(NotificationManager::class.java))
        rule.runOnUiThread { viewModel.onNewCardScanned(PlayingCard(Rank.TWO, Suit.HEARTS)) }
        // With Montre off a reported card posts nothing.
        assertTrue(notifications.allNotifications.isEmpty())

        rule.onNodeWithText("Montre").performClick()
        answerPermission(Manifest.permission.POST_NOTIFICATIONS, PackageManager.PERMISSION_GRANTED)
        // The permission is also granted to the application itself, so code checking it when
        // posting sees it granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        rule.runOnUiThread { viewModel.onNewCardScanned(PlayingCard(Rank.QUEEN, Suit.SPADES)) }

        // Only the queen, reported after Montre was turned on, produces a notification.
        val notification = notifications.allNotifications.single()
        assertEquals("card_detected_v2", notification.channelId)
        assertEquals("Dame de Pique", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Dame♠", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertNotNull(notification.getLargeIcon())
        assertTrue(ScannerViewModel(viewModel.getApplication()).notificationEnabled.value)
    }

    @Test
    fun leavingTheScannerClearsKeepScreenOnAndShutsTheVoiceDown() {
        rule.startApp()
        val window = rule.activity.window
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // While the scanner is shown the keep-screen-on flag is set.
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        // Opening the deck removes the scanner from composition, which must clear the flag and
        // shut the engine down.
        rule.onNodeWithText("Paquet (0)").performClick()
        rule.waitForIdle()
        assertEquals(0, window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        assertTrue(shadowOf(tts).isShutdown)
    }
}
