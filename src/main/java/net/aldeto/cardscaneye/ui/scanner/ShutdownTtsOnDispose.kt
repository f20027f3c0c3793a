/*
 * On dispose, stops any speech in progress, shuts down the text-to-speech engine, and then clears
 * the shared state.
 */
package net.aldeto.cardscaneye.ui.scanner

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class ShutdownTtsOnDispose(
    private val engine: TextToSpeech,
    private val tts: MutableState<TextToSpeech?>,
) : DisposableEffectResult {
    override fun dispose() {
        engine.stop()
        engine.shutdown()
        // Setting the state to null means no holder of the state can reach the engine after it has
        // been shut down.
        tts.value = null
    }
}
