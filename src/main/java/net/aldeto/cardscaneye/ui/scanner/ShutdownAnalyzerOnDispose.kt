/*
 * Calls shutdown on the card analyzer when the owning Compose effect is disposed.
 */
package net.aldeto.cardscaneye.ui.scanner

import androidx.compose.runtime.DisposableEffectResult
import net.aldeto.cardscaneye.camera.CardAnalyzer

internal class ShutdownAnalyzerOnDispose(private val analyzer: CardAnalyzer) : DisposableEffectResult {
    override fun dispose() {
        analyzer.shutdown()
    }
}
