/*
 * Runs CardAnalyzer and CardClassifier on synthetic 224×224 frames built from the label list: each
 * label owns one vertical band of columns, and the Interpreter on the test classpath scores every
 * output by its band's mean brightness, the scores summing to one. Lighting chosen bands therefore
 * sets the winning label, its confidence and its margin directly. One test follows a card being
 * reported, held, left and shown again; the other checks label parsing and the minimum confidence.
 */
package net.aldeto.cardscaneye.camera

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.test.core.app.ApplicationProvider
import net.aldeto.cardscaneye.model.PlayingCard
import net.aldeto.cardscaneye.model.Rank
import net.aldeto.cardscaneye.model.Suit
import net.aldeto.cardscaneye.ui.scanner.ScannerViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardRecognitionTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Read in file order, so a label's index is both its band here and its output slot in the
     * classifier.
     */
    private val labels = app.assets.open("labels.txt").bufferedReader().readLines()

    /** A camera frame, dark but for the white vertical bands of the given labels and a grey one. */
    private fun frame(vararg brightLabels: String, greyLabel: String? = null): ImageProxy {
        val size = 224
        // A label not in the list gives -1, which matches no band, so nothing is lit for it.
        val bands = brightLabels.map { labels.indexOf(it) }
        // Column x falls in band x * labels.size / 224, the same formula the Interpreter uses, so
        // each band is one uniform colour and its mean is exact.
        val pixels = IntArray(size * size) { i ->
            when ((i % size) * labels.size / size) {
                in bands -> Color.WHITE
                // 204/255 is 0.8 brightness; beside one white band this gives the white label
                // 1/1.8 ≈ 0.56 and the grey one ≈ 0.44.
                labels.indexOf(greyLabel) -> Color.rgb(204, 204, 204)
                else -> Color.BLACK
            }
        }
        val bitmap = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
        val info = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = 0L
            override fun getRotationDegrees() = 0
            override fun getSensorToBufferTransformMatrix() = Matrix()
            override fun populateExifData(exifBuilder: ExifData.Builder) {}
        }
        // Only the bitmap, the 224×224 size and zero rotation carry information; the other members
        // return empty defaults.
        return object : ImageProxy {
            override fun close() {}
            override fun getCropRect() = Rect(0, 0, size, size)
            override fun setCropRect(rect: Rect?) {}
            override fun getFormat() = 0
            override fun getHeight() = size
            override fun getWidth() = size
            override fun getPlanes(): Array<ImageProxy.PlaneProxy> = emptyArray()
            override fun getImageInfo() = info
            override fun getImage() = null
            override fun toBitmap() = bitmap
        }
    }

    @Test
    fun aCardSeenInTwoFramesIsReportedOnceAndAgainAfterLeaving() {
        val viewModel = ScannerViewModel(app)
        val reported = mutableListOf<PlayingCard>()
        // Every reported card is recorded before being passed on, so reports can be counted apart
        // from the view model's set of cards.
        val analyzer = CardAnalyzer(app, viewModel::onDetections, { card -> reported += card; viewModel.onNewCardScanned(card) })
        val sevenOfHearts = PlayingCard(Rank.SEVEN, Suit.HEARTS)
        val aceOfSpades = PlayingCard(Rank.ACE, Suit.SPADES)
        fun show(frame: ImageProxy) {
            // Keeps successive frames more than the analyser's interval apart.
            Thread.sleep(CardAnalyzer.ANALYSIS_INTERVAL_MS + 10)
            analyzer.analyze(frame)
        }

        show(frame("7H"))
        assertEquals("7H", viewModel.currentDetections.value.single().label)
        // A single frame gives a detection but no report yet.
        assertTrue(reported.isEmpty())
        show(frame("7H"))
        show(frame("7H"))
        // After two more frames the seven of hearts has been reported exactly once and is the last
        // scanned card.
        assertEquals(listOf(sevenOfHearts), reported)
        assertEquals(setOf(sevenOfHearts), viewModel.scannedCards.value)
        assertEquals(sevenOfHearts, viewModel.lastScannedCard.value)

        // The ace of spades is confusable: beside a band nearly as bright, its margin is 0.11.
        show(frame("AS", greyLabel = "KD"))
        // With confidence ≈ 0.56 the ace is still detected, but two such frames with a 0.11 margin
        // bring no report.
        assertEquals(aceOfSpades, viewModel.currentDetections.value.single().card)
        show(frame("AS", greyLabel = "KD"))
        assertEquals(listOf(sevenOfHearts), reported)

        // An all-black frame makes every score zero, below the minimum, so detections empty; after
        // that the seven is reported a second time.
        show(frame())
        assertTrue(viewModel.currentDetections.value.isEmpty())
        show(frame("7H"))
        show(frame("7H"))
        assertEquals(listOf(sevenOfHearts, sevenOfHearts), reported)
        show(frame("AS"))
        show(frame("AS"))
        assertEquals(aceOfSpades, reported.last())
        analyzer.shutdown()
    }

    @Test
    fun labelsAndMinimumConfidence() {
        assertEquals(PlayingCard(Rank.ACE, Suit.HEARTS), CardClassifier.labelToCard("AH"))
        assertEquals(PlayingCard(Rank.TEN, Suit.SPADES), CardClassifier.labelToCard("10S"))
        assertEquals(PlayingCard(Rank.JOKER, Suit.NONE), CardClassifier.labelToCard("JOKER"))
        assertNull(CardClassifier.labelToCard("11X"))

        val classifier = CardClassifier(app)
        // Three equal white bands score 1/3 each, under the 0.5 minimum, so no detection is
        // returned.
        assertTrue(classifier.detect(frame("2C", "3C", "4C").toBitmap()).isEmpty())
        classifier.close()
    }
}
