package net.aldeto.cardscaneye.ui.scanner

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class ShutdownTtsOnDispose(engine: TextToSpeech, tts: MutableState<TextToSpeech?>) : DisposableEffectResult {
    private val engine: TextToSpeech = engine
    private val tts: MutableState<TextToSpeech?> = tts

    /**
     * Stopping before shutdown cuts any utterance in progress; clearing the state afterwards keeps
     * callers from using a released engine.
     */
    override fun dispose() {
        engine.stop()
        engine.shutdown()
        tts.value = null
    }
}
