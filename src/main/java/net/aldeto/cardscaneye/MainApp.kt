/*
 * Wraps the app's navigation in a Material 3 theme, picking the default dark or light colour
 * scheme from the system dark-mode setting.
 */
package net.aldeto.cardscaneye

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import net.aldeto.cardscaneye.navigation.AppNavigation

@Composable
fun MainApp() {
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()) {
        AppNavigation()
    }
}
