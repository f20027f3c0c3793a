// Stand-in for TensorFlow Lite's Interpreter, which loads Android-only native code and needs the
// trained model: neither can be had here. It is compiled with the tests and comes first on their
// classpath. It computes its scores from the input image: one vertical band of the image per
// output, each scored by its mean brightness, the scores scaled to sum to 1.
package org.tensorflow.lite

import java.nio.ByteBuffer

/**
 * The model is ignored here, unlike TensorFlow Lite, which loads it and rejects invalid buffers.
 */
class Interpreter(@Suppress("UNUSED_PARAMETER") model: ByteBuffer) : AutoCloseable {

    /** [input]: a square NHWC RGB float image; [output]: one FloatArray of scores. */
    fun run(input: Any, output: Any) {
        val pixels = (input as ByteBuffer).duplicate().order(input.order()).asFloatBuffer()
        val scores = (output as Array<*>)[0] as FloatArray
        val side = Math.sqrt(pixels.remaining() / 3.0).toInt()
        val sums = DoubleArray(scores.size)
        val counts = IntArray(scores.size)
        for (y in 0 until side) for (x in 0 until side) {
            val band = x * scores.size / side
            val i = (y * side + x) * 3
            sums[band] += (pixels[i] + pixels[i + 1] + pixels[i + 2]) / 3.0
            counts[band]++
        }
        val means = DoubleArray(scores.size) { if (counts[it] == 0) 0.0 else sums[it] / counts[it] }
        val total = means.sum()
        for (k in scores.indices) scores[k] = if (total == 0.0) 0f else (means[k] / total).toFloat()
    }

    override fun close() {}
}
