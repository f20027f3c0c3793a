/*
 * Compares the current time with the demo expiry date at startup, then either shows a dialog that
 * closes the activity or draws MainApp with Compose.
 */
package net.aldeto.cardscaneye

import android.app.AlertDialog
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import java.util.Calendar

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Vérification de la période d'expiration
        val now = Calendar.getInstance()
        // after() is strict, so the app still opens at the exact expiry instant.
        if (now.after(Constants.EXPIRATION_DATE)) {
            // Afficher un message d'expiration et fermer l'application
            AlertDialog.Builder(this)
                .setMessage("Période démo expirée")
                .setCancelable(false)
                .setPositiveButton("OK") { _, _ -> finish() }
                .show()
            // Returning here skips setContent, so only the dialog is shown.
            return
        }

        enableEdgeToEdge()
        setContent {
            MainApp()
        }
    }
}
