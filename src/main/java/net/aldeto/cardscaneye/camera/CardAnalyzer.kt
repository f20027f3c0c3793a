package net.aldeto.cardscaneye.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import net.aldeto.cardscaneye.model.PlayingCard
import net.aldeto.cardscaneye.model.Rank
import net.aldeto.cardscaneye.model.Suit

/**
 * Analyse les frames caméra pour détecter les cartes.
 * Déclenche [onNewCardScanned] après N frames consécutives identiques
 * sur une carte non encore scannée.
 */
class CardAnalyzer(
    private val context: Context,
    private val onDetections: (List<CardClassifier.Detection>) -> Unit,
    private val onNewCardScanned: (PlayingCard) -> Unit,
    /** Callback de debug — reçoit une ligne de statut après chaque inférence. */
    private val onDebugInfo: ((String) -> Unit)? = null
) : ImageAnalysis.Analyzer {

    companion object {
        /** Au moins 2 frames consécutives identiques (100 ms d'intervalle → ~200 ms de latence). */
        const val REQUIRED_CONSECUTIVE = 2

        /**
         * Cartes facilement confondues : une détection n'est comptée que si sa marge atteint
         * [ConfusableConfig.minMargin], et il faut [ConfusableConfig.requiredConsecutive]
         * frames consécutives avant de la notifier.
         */
        val CONFUSABLE_CONFIG = mapOf(
            PlayingCard(Rank.ACE,   Suit.CLUBS)    to ConfusableConfig(minMargin = 0.15f, requiredConsecutive = 2),
            PlayingCard(Rank.ACE,   Suit.SPADES)   to ConfusableConfig(minMargin = 0.15f, requiredConsecutive = 2),
            PlayingCard(Rank.JACK,  Suit.CLUBS)    to ConfusableConfig(minMargin = 0.15f, requiredConsecutive = 2),
            PlayingCard(Rank.QUEEN, Suit.CLUBS)    to ConfusableConfig(minMargin = 0.15f, requiredConsecutive = 2),
            PlayingCard(Rank.QUEEN, Suit.HEARTS)   to ConfusableConfig(minMargin = 0.15f, requiredConsecutive = 2),
            PlayingCard(Rank.QUEEN, Suit.DIAMONDS) to ConfusableConfig(minMargin = 0.15f, requiredConsecutive = 2),
        )

        data class ConfusableConfig(val minMargin: Float, val requiredConsecutive: Int)

        /** Intervalle minimum entre deux analyses (en ms). ~100 ms → max 10 FPS d'inférence. */
        const val ANALYSIS_INTERVAL_MS = 100L
    }

    // Classifier créé à la première frame, fermé dans shutdown().
    @Volatile private var classifier: CardClassifier? = null
    @Volatile private var isShutdown = false
    private var lastAnalysisMs = 0L   // throttle : ignore les frames trop rapprochées

    // Thread unique dédié à l'inférence.
    val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "card-inference").apply { priority = Thread.NORM_PRIORITY }
    }

    // Compteur de frames consécutives par carte (reset quand la carte disparaît)
    private val cardConsecutive = HashMap<PlayingCard, Int>()
    // Cartes déjà notifiées (évite les doublons jusqu'au reset)
    private val cardsSeen = LinkedHashSet<PlayingCard>()

    override fun analyze(imageProxy: ImageProxy) {
        if (isShutdown) { imageProxy.close(); return }

        // Throttle : laisse passer au max une frame toutes les ANALYSIS_INTERVAL_MS ms.
        val nowMs = System.currentTimeMillis()
        // Frames arriving under 100 ms after the last analysed one are dropped. For example, a
        // frame at t=150 after one at t=100 is closed unused.
        if (nowMs - lastAnalysisMs < ANALYSIS_INTERVAL_MS) {
            imageProxy.close(); return
        }
        // The timestamp is taken before inference, so slow detection doesn't widen the interval.
        lastAnalysisMs = nowMs

        // Initialise le classifier à la première frame analysée
        val clf = classifier ?: run {
            // If construction throws, classifier stays null and the next analysed frame retries
            // the init.
            try {
                CardClassifier(context).also { classifier = it }
            } catch (e: Exception) {
                onDebugInfo?.invoke("init error: ${e.message}")
                imageProxy.close(); return
            }
        }

        val bitmap: Bitmap
        try {
            bitmap = imageProxy.toBitmap()
        } catch (e: Exception) {
            onDebugInfo?.invoke("bitmap error: ${e.message}")
            imageProxy.close(); return
        }
        val rotation = imageProxy.imageInfo.rotationDegrees
        // The proxy is closed once the bitmap and rotation are read, so the camera can reuse its
        // buffer while inference runs.
        imageProxy.close()

        val rotated = if (rotation != 0) {
            val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
            val rotatedBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            // The unrotated copy is no longer needed once createBitmap returns a rotated one.
            bitmap.recycle()
            rotatedBmp
        } else {
            bitmap
        }

        val t0 = System.currentTimeMillis()
        val results = clf.detect(rotated)
        val elapsedMs = System.currentTimeMillis() - t0
        // Detection results must not depend on the bitmap, because it is recycled right after
        // detect().
        rotated.recycle()
        onDetections(results)

        // Debug
        if (results.isNotEmpty()) {
            val summary = results.joinToString(", ") { det ->
                "${CardClassifier.labelToCard(det.label)?.shortName ?: det.label} (${String.format("%.0f", det.confidence * 100)}%)"
            }
            onDebugInfo?.invoke("${elapsedMs}ms | $summary")
        } else {
            onDebugInfo?.invoke("${elapsedMs}ms | (aucune détection)")
        }

        // Mise à jour des compteurs consécutifs
        val visibleNow = results.mapNotNull { it.card }.toSet()

        // Remet à 0 les cartes qui ne sont plus visibles
        val gone = cardConsecutive.keys.filter { it !in visibleNow }
        // Losing a card for one analysed frame resets its streak and lets it be reported again.
        gone.forEach {
            cardConsecutive.remove(it)
            cardsSeen.remove(it)   // autorisé à scanner à nouveau si elle réapparaît
        }

        // Incrémente les cartes visibles ; filtre les suggestions peu fiables
        for (det in results) {
            val card = det.card ?: continue
            val config = CONFUSABLE_CONFIG[card]
            // A confusable card below its margin is neither counted nor reset. It keeps its
            // previous streak while it stays in visibleNow.
            if (config != null && det.margin < config.minMargin) continue
            val count = cardConsecutive.getOrDefault(card, 0) + 1
            cardConsecutive[card] = count
            val required = config?.requiredConsecutive ?: REQUIRED_CONSECUTIVE
            // With REQUIRED_CONSECUTIVE = 2, a card is reported on its second consecutive counted
            // frame, and only once until it disappears.
            if (count >= required && card !in cardsSeen) {
                cardsSeen.add(card)
                onNewCardScanned(card)
            }
        }
    }

    /**
     * After this, analyze closes every incoming frame without touching the classifier.
     */
    fun shutdown() {
        isShutdown = true
        // Ferme le classifier sur le thread de l'executor, après les tâches déjà soumises.
        try {
            // Closing on the executor queues it behind any already-submitted task, so a running
            // detect() is not cut off. If submit throws, the classifier is not closed here.
            executor.submit {
                classifier?.close()
                classifier = null
            }
        } catch (_: Exception) { /* executor peut déjà être en cours de shutdown */ }
        executor.shutdown()
    }
}
