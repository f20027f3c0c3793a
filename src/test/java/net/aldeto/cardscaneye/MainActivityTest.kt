/*
 * Checks that once the demo period is over, launching MainActivity shows a non-cancelable "Période
 * démo expirée" dialog and keeps the activity running until OK is pressed, which then finishes it.
 */
package net.aldeto.cardscaneye

import android.content.DialogInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun afterTheDemoPeriodOnlyTheExpiryDialogShowsAndOkFinishes() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Période démo expirée", shadowOf(dialog).message)
        assertFalse(shadowOf(dialog).isCancelable)
        assertFalse(activity.isFinishing)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work posted by the click so that the finish can be observed.
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
    }
}
