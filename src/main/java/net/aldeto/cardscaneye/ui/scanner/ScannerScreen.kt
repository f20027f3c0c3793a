/*
 * Shows the scanner: it requests the camera permission when the view model's state asks for it,
 * and only in the scanning state binds the camera preview and a frame analyser whose callbacks
 * feed detections and reported cards back to the view model. While shown it keeps the display on,
 * hides the system bars and holds a French text-to-speech engine, each undone by the result of its
 * DisposableEffect. Each newly reported card is spoken according to the announcement flags, and an
 * overlay lists the current detections above toggles for the options and a button to the deck.
 */
package net.aldeto.cardscaneye.ui.scanner

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.WindowManager
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.Locale
import net.aldeto.cardscaneye.camera.CardAnalyzer

/**
 * Log tag for camera binding failures.
 */
private const val TAG = "ScannerScreen"

/**
 * Écran de scan : permission caméra, aperçu + analyse, annonce vocale,
 * notification montre et accès au récapitulatif du paquet.
 */
@Composable
fun ScannerScreen(
    onNavigateToDeck: () -> Unit,
    scannedCount: Int,
    viewModel: ScannerViewModel,
) {
    val context = LocalContext.current
    val activity = LocalActivity.current
    // Each new state restarts the permission effect below and switches the content chosen at the
    // end of this function.
    val uiState by viewModel.uiState.collectAsState()

    // Result of the system permission dialog, moving the view model to the scanning or the denied
    // state.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) viewModel.onPermissionGranted() else viewModel.onPermissionDenied()
    }
    // Keyed on the state, so it runs again whenever the state changes but acts only in
    // RequestingPermission; a camera permission already held skips the dialog entirely.
    LaunchedEffect(uiState) {
        if (uiState == ScannerUiState.RequestingPermission) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                viewModel.onPermissionGranted()
            } else {
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }
    }

    // Écran toujours allumé et barres système masquées tant que le scanner est affiché.
    DisposableEffect(activity) {
        // The flag is added once per activity; the returned result clears it again when the
        // activity changes or the scanner leaves composition, which the screen test checks after
        // opening the deck.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ClearWindowFlagOnDispose(activity)
    }
    DisposableEffect(activity) {
        // With no activity or window the controller is null and both hide calls below are skipped.
        val controller = activity?.window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        controller?.hide(WindowInsetsCompat.Type.statusBars())
        controller?.hide(WindowInsetsCompat.Type.navigationBars())
        ShowSystemBarsOnDispose(controller)
    }

    // Moteur TTS, exposé seulement une fois initialisé en français.
    val tts = remember { mutableStateOf<TextToSpeech?>(null) }
    // Keyed on Unit, so a single engine lives for as long as this screen stays composed.
    DisposableEffect(Unit) {
        // lateinit lets the init listener refer to the engine before its constructor has returned.
        lateinit var engine: TextToSpeech
        engine = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                engine.language = Locale.FRENCH
                // Published only on success, so before initialisation or after a failure tts.value
                // stays null and every speak call below is skipped.
                tts.value = engine
            }
        }
        // The returned result shuts the engine down when the screen leaves composition; the screen
        // test checks it is shut down after opening the deck.
        ShutdownTtsOnDispose(engine, tts)
    }

    val lastScannedCard by viewModel.lastScannedCard.collectAsState()
    val announcementEnabled by viewModel.announcementEnabled.collectAsState()
    val announcementPlusEnabled by viewModel.announcementPlusEnabled.collectAsState()
    // rememberUpdatedState lets the effect below read the latest count without the count being one
    // of its keys, so a new count alone never triggers speech.
    val count by rememberUpdatedState(scannedCount)
    // Restarts only when the last reported card changes; the announcement flags are read as they
    // stand at that moment.
    LaunchedEffect(lastScannedCard) {
        val card = lastScannedCard ?: return@LaunchedEffect
        // Annonce+ wins when both flags are on: the second card of a session, seven of clubs,
        // becomes "7 de Trèfle, 2 cartes vues"; with both flags off nothing is said.
        val text = when {
            announcementPlusEnabled -> "${card.ttsName}, $count cartes vues"
            announcementEnabled -> card.ttsName
            else -> return@LaunchedEffect
        }
        // QUEUE_FLUSH cuts off any announcement still being spoken, so a quick run of cards does
        // not pile up; the card's short name is the utterance id.
        tts.value?.speak(text, TextToSpeech.QUEUE_FLUSH, null, card.shortName)
    }

    // The camera and analyser are composed only in the Scanning state, so nothing binds the camera
    // before the permission is held; the denied state offers no way to ask again.
    when (uiState) {
        ScannerUiState.RequestingPermission -> CenteredMessage("Demande d'accès à la caméra…")
        ScannerUiState.PermissionDenied ->
            CenteredMessage("Permission caméra refusée : autorisez l'accès à la caméra pour scanner les cartes.")
        ScannerUiState.Scanning -> ScanningContent(onNavigateToDeck, scannedCount, viewModel)
    }
}

/**
 * Full-screen centred text used for both permission states.
 */
@Composable
private fun CenteredMessage(text: String) {
    Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(text, textAlign = TextAlign.Center)
    }
}

/**
 * Composed only while scanning: owns the analyser and the camera binding and draws the overlay and
 * the controls.
 */
@Composable
private fun ScanningContent(
    onNavigateToDeck: () -> Unit,
    scannedCount: Int,
    viewModel: ScannerViewModel,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Un seul analyseur pour toute la durée de l'écran.
    val analyzer = remember {
        // remember keeps one analyser across recompositions; its first callback receives each
        // frame's detections and the second each card it reports.
        CardAnalyzer(context, viewModel::onDetections, viewModel::onNewCardScanned)
    }
    // Keyed on the analyser, so its shutdown runs once, when this content leaves composition.
    DisposableEffect(analyzer) { ShutdownAnalyzerOnDispose(analyzer) }
    // Keyed on the lifecycle owner; its result runs when the owner changes or the content leaves
    // composition.
    DisposableEffect(lifecycleOwner) { CameraAnalysisDisposable(context) }

    val detections by viewModel.currentDetections.collectAsState()
    val lastScannedCard by viewModel.lastScannedCard.collectAsState()
    val announcementEnabled by viewModel.announcementEnabled.collectAsState()
    val announcementPlusEnabled by viewModel.announcementPlusEnabled.collectAsState()
    val notificationEnabled by viewModel.notificationEnabled.collectAsState()

    // The answer is ignored: the Montre flag is already set before asking, whatever the user
    // decides.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    Box(modifier = Modifier.fillMaxSize()) {
        // factory runs when the view is created, not on recomposition, so the camera is bound once
        // per PreviewView.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                PreviewView(ctx).also { previewView ->
                    val providerFuture = ProcessCameraProvider.getInstance(ctx)
                    // The provider future completes asynchronously; the listener runs on the main
                    // thread, where CameraX binding has to happen.
                    providerFuture.addListener({
                        val provider = providerFuture.get()
                        val preview = Preview.Builder().build()
                        preview.setSurfaceProvider(previewView.surfaceProvider)
                        // KEEP_ONLY_LATEST drops frames that arrive while the analyser is busy, so
                        // analysis works on the newest frame instead of a growing backlog.
                        val analysis = ImageAnalysis.Builder()
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .build()
                        // Frames are handed to the analyser on the executor it exposes.
                        analysis.setAnalyzer(analyzer.executor, analyzer)
                        try {
                            // Unbinding first clears whatever was bound to the provider, so this
                            // binding does not add to earlier ones.
                            provider.unbindAll()
                            // Bound to the lifecycle owner, so the camera starts and stops with
                            // it.
                            provider.bindToLifecycle(
                                lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis
                            )
                        } catch (e: Exception) {
                            // A binding failure, such as no back camera, is only logged; the
                            // preview then stays blank and no frames reach the analyser.
                            Log.e(TAG, "Impossible de lier la caméra", e)
                        }
                    }, ContextCompat.getMainExecutor(ctx))
                }
            },
        )

        // ── Détections en cours et dernière carte scannée ──────────
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(16.dp)
                .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A detection whose label maps to no card shows its raw label; the confidence is shown
            // as a whole percentage, so 0.9 for label 7H reads "7♥ (90%)".
            detections.forEach { det ->
                Text(
                    "${det.card?.shortName ?: det.label} (${String.format("%.0f", det.confidence * 100)}%)",
                    color = Color.White,
                    fontSize = 16.sp,
                )
            }
            // Shown only once a card has been reported.
            lastScannedCard?.let {
                Text(it.displayName, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
        }

        // ── Commandes ──────────────────────────────────────────────
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The announcement chips only ask the view model to flip their flag; keeping Annonce
            // and Annonce+ exclusive is the view model's job, as its own test checks.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = announcementEnabled,
                    onClick = { viewModel.setAnnouncementEnabled(!announcementEnabled) },
                    label = { Text("Annonce") },
                )
                FilterChip(
                    selected = announcementPlusEnabled,
                    onClick = { viewModel.setAnnouncementPlusEnabled(!announcementPlusEnabled) },
                    label = { Text("Annonce+") },
                )
                // The flag is set first; only when turning it on, on Android 13 or later, without
                // POST_NOTIFICATIONS granted, is the permission requested, since older versions
                // need no runtime grant for notifications.
                FilterChip(
                    selected = notificationEnabled,
                    onClick = {
                        val enable = !notificationEnabled
                        viewModel.setNotificationEnabled(enable)
                        if (enable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                    },
                    label = { Text("Montre") },
                )
            }
            // The count comes from the caller rather than the view model, so it shows whatever the
            // navigation passes in.
            Button(onClick = onNavigateToDeck, modifier = Modifier.padding(top = 8.dp)) {
                Text("Paquet ($scannedCount)")
            }
        }
    }
}
