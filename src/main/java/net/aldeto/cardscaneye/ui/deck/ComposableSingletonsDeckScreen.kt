/*
 * Holds three fixed composable lambdas for the deck summary screen: the title text, the back arrow
 * icon with its spoken description, and the reset label.
 */
package net.aldeto.cardscaneye.ui.deck

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsDeckScreenKt {
    val title: @Composable () -> Unit = {
        Text("R\u00e9capitulatif du paquet")
    }

    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
    }

    /**
     * The RowScope receiver lets this label be passed as the content of a button, whose content is
     * laid out in a row.
     */
    val resetLabel: @Composable RowScope.() -> Unit = {
        Text("R\u00e9initialiser")
    }
}
