/*
 * On dispose, shows the status bar and the navigation bar again through the given controller; a
 * null controller makes it do nothing.
 */
package net.aldeto.cardscaneye.ui.scanner

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class ShowSystemBarsOnDispose(
    private val controller: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    override fun dispose() {
        controller?.let {
            it.show(WindowInsetsCompat.Type.statusBars())
            it.show(WindowInsetsCompat.Type.navigationBars())
        }
    }
}
