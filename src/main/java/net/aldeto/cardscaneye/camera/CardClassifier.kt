package net.aldeto.cardscaneye.camera

import android.content.Context
import android.graphics.Bitmap
import java.nio.ByteBuffer
import java.nio.ByteOrder
import net.aldeto.cardscaneye.model.PlayingCard
import net.aldeto.cardscaneye.model.Rank
import net.aldeto.cardscaneye.model.Suit
import org.tensorflow.lite.Interpreter

/**
 * Classifie une image de carte avec le modèle TFLite des assets.
 * Lève une exception si le modèle ou les labels sont absents ou illisibles.
 */
class CardClassifier(context: Context) {

    data class Detection(val label: String, val confidence: Float, val margin: Float) {
        val card: PlayingCard? get() = labelToCard(label)
    }

    companion object {
        private const val MODEL_FILE = "card_classifier.tflite"
        private const val LABELS_FILE = "labels.txt"
        private const val INPUT_SIZE = 224
        private const val MIN_CONFIDENCE = 0.5f

        /** "AH", "10S", "QD" → carte ; un label joker → Joker ; null si inconnu. */
        fun labelToCard(label: String): PlayingCard? {
            // A joker label has no suit letter, so it is matched whole before the last character
            // is split off as the suit.
            if (Rank.fromString(label) == Rank.JOKER) return PlayingCard(Rank.JOKER, Suit.NONE)
            val trimmed = label.trim()
            // "10S" gives suit "S" and rank "10". An unknown part on either side, as in "11X",
            // gives null.
            val suit = Suit.fromString(trimmed.takeLast(1)) ?: return null
            val rank = Rank.fromString(trimmed.dropLast(1)) ?: return null
            return PlayingCard(rank, suit)
        }
    }

    // Un label par ligne, dans l'ordre des sorties du modèle.
    private val labels: List<String> = context.assets.open(LABELS_FILE).bufferedReader().useLines { lines ->
        lines.map { it.trim() }.filter { it.isNotEmpty() }.toList()
    }

    private val interpreter: Interpreter = run {
        val bytes = context.assets.open(MODEL_FILE).use { it.readBytes() }
        // The buffer is direct and in native byte order. rewind() puts its position back to 0
        // after the put, so the model is read from its first byte.
        Interpreter(ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder()).put(bytes).rewind() as ByteBuffer)
    }

    /** Ne garde ni ne recycle [bitmap] : l'appelant le recycle juste après. */
    fun detect(bitmap: Bitmap): List<Detection> {
        val scaled = Bitmap.createScaledBitmap(bitmap, INPUT_SIZE, INPUT_SIZE, true)
        val pixels = IntArray(INPUT_SIZE * INPUT_SIZE)
        scaled.getPixels(pixels, 0, INPUT_SIZE, 0, 0, INPUT_SIZE, INPUT_SIZE)
        // createScaledBitmap can return the source itself. Only a separate copy is recycled, since
        // the caller owns and recycles the original.
        if (scaled !== bitmap) scaled.recycle()

        // RGB en flottants 0..1, NHWC
        val input = ByteBuffer.allocateDirect(4 * 3 * pixels.size).order(ByteOrder.nativeOrder())
        for (p in pixels) {
            input.putFloat(((p shr 16) and 0xFF) / 255f)
            input.putFloat(((p shr 8) and 0xFF) / 255f)
            input.putFloat((p and 0xFF) / 255f)
        }
        input.rewind()
        // One score per label, so the model's output count must equal the number of labels.
        val output = arrayOf(FloatArray(labels.size))
        interpreter.run(input, output)

        val scores = output[0]
        val ranked = scores.indices.sortedByDescending { scores[it] }
        // With no labels there are no scores, so there is no detection.
        val best = ranked.firstOrNull() ?: return emptyList()
        if (scores[best] < MIN_CONFIDENCE) return emptyList()
        // The margin is the best score minus the runner-up. For example, 0.56 − 0.44 = 0.11. With
        // one label it equals the confidence.
        val second = ranked.getOrNull(1)?.let { scores[it] } ?: 0f
        return listOf(Detection(labels[best], scores[best], scores[best] - second))
    }

    fun close() {
        interpreter.close()
    }
}
