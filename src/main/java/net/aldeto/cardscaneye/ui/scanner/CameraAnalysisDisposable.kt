/*
 * When the Compose effect that returns this object is disposed, every use case bound to the
 * process camera provider is unbound.
 */
package net.aldeto.cardscaneye.ui.scanner

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult

internal class CameraAnalysisDisposable(private val context: Context) : DisposableEffectResult {
    override fun dispose() {
        // get() blocks the calling thread until the provider future completes.
        val provider = ProcessCameraProvider.getInstance(context).get()
        provider?.unbindAll()
    }
}
