/*
 * Checks that Annonce and Annonce+ never stay on together and that every change is stored, by
 * comparing each flag with a fresh view model built on the same Application.
 */
package net.aldeto.cardscaneye.ui.scanner

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScannerViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * The second view model only reads what the first one stored, so any difference means a flag
     * was not persisted.
     */
    private fun assertStoredAsInMemory(viewModel: ScannerViewModel) {
        val reread = ScannerViewModel(app)
        assertEquals(viewModel.announcementEnabled.value, reread.announcementEnabled.value)
        assertEquals(viewModel.announcementPlusEnabled.value, reread.announcementPlusEnabled.value)
    }

    @Test
    fun announcementModesExcludeEachOtherAndAreStoredAsInMemory() {
        val viewModel = ScannerViewModel(app)
        viewModel.setAnnouncementPlusEnabled(true)
        assertEquals(false, viewModel.announcementEnabled.value)
        assertStoredAsInMemory(viewModel)

        // Turning plain Annonce off while it is already off leaves Annonce+ on.
        viewModel.setAnnouncementEnabled(false)
        assertEquals(true, viewModel.announcementPlusEnabled.value)
        assertStoredAsInMemory(viewModel)

        viewModel.setAnnouncementEnabled(true)
        viewModel.setAnnouncementPlusEnabled(false)
        assertEquals(true, viewModel.announcementEnabled.value)
        assertStoredAsInMemory(viewModel)
    }
}
