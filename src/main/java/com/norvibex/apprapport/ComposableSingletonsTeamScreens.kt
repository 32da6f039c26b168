/*
 * Keeps the team screens' fixed labels as composable lambdas. Those typed RowScope.() -> Unit fit
 * row-scoped slots such as Material3 button content, while the plain () -> Unit ones fit slots
 * without a receiver.
 */
package com.norvibex.apprapport

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsTeamScreens {

internal val searchMaterialLabel: @Composable () -> Unit = { Text(text = "Rechercher du matériel") }

internal val refreshLabel: @Composable RowScope.() -> Unit = { Text(text = "Actualiser") }

internal val editLabel: @Composable RowScope.() -> Unit = { Text(text = "Modifier") }

internal val contactSearchLabel: @Composable () -> Unit = { Text(text = "Nom, entreprise ou spécialité") }

/**
 * Shows the same text as editLabel but is a separate instance.
 */
internal val secondEditLabel: @Composable RowScope.() -> Unit = { Text(text = "Modifier") }

internal val editMyEntryLabel: @Composable RowScope.() -> Unit = { Text(text = "Modifier ma saisie") }

internal val leaveInformationTitle: @Composable () -> Unit = { Text(text = "Information sur les congés") }

internal val understoodLabel: @Composable RowScope.() -> Unit = { Text(text = "J’ai compris") }
}
