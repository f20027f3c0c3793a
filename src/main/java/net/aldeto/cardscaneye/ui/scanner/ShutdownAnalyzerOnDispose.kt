package net.aldeto.cardscaneye.ui.scanner

import androidx.compose.runtime.DisposableEffectResult
import net.aldeto.cardscaneye.camera.CardAnalyzer

internal class ShutdownAnalyzerOnDispose(analyzer: CardAnalyzer) : DisposableEffectResult {
    private val analyzer: CardAnalyzer = analyzer

    /**
     * Releases the analyzer's resources when the scanner leaves composition.
     */
    override fun dispose() {
        analyzer.shutdown()
    }
}
