package net.aldeto.cardscaneye.ui

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import net.aldeto.cardscaneye.MainApp
import net.aldeto.cardscaneye.ui.scanner.ScannerViewModel
import org.robolectric.Shadows.shadowOf

val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * Composes MainApp() as the activity would and returns the ScannerViewModel that it shares. The
 * view model factory is a process-wide singleton, so that view model may hold an earlier test's
 * Application: read its preferences through its own getApplication().
 */
fun AndroidComposeTestRule<*, out ComponentActivity>.startApp(grantCamera: Boolean = true): ScannerViewModel {
    // Granting before composing lets the scanner skip its permission request.
    if (grantCamera) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    setContent { MainApp() }
    // CameraX's provider completes on the main looper; the scanner's disposal waits for it.
    val provider = ProcessCameraProvider.getInstance(app)
    // Waits at most 300 × 10 ms ≈ 3 s. Once the provider is done, the remaining rounds do nothing.
    repeat(300) {
        if (!provider.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
    waitForIdle()
    // This is the same store the composition used, so it returns the view model the screen shares.
    return ViewModelProvider(activity)[ScannerViewModel::class.java]
}
