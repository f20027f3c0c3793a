/*
 * On dispose, turns off the keep-screen-on window flag; with a null activity or window it does
 * nothing.
 */
package net.aldeto.cardscaneye.ui.scanner

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class ClearWindowFlagOnDispose(private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
