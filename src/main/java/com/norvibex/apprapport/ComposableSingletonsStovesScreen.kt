/*
 * Holds the stoves screen's fixed French text as composable lambda values, so callers pass the
 * same lambda instance each time instead of building a new one.
 */
package com.norvibex.apprapport

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsStovesScreen {

/**
 * Runs with a ColumnScope receiver, so the headline and the offline-use note stack vertically
 * inside the caller's column.
 */
internal val introduction: @Composable ColumnScope.() -> Unit = { Text(text = "Le poêle, dans la pièce du client", style = MaterialTheme.typography.headlineSmall); Text(text = "Téléchargez les modèles avant de partir. Leur aperçu 3D et leur placement restent disponibles sans réseau, sur une tablette compatible ARCore.") }

internal val placeInRoomLabel: @Composable RowScope.() -> Unit = { Text(text = "Placer dans la pièce") }

internal val removeDownloadLabel: @Composable RowScope.() -> Unit = { Text(text = "Retirer le téléchargement") }

internal val stoveCatalogLabel: @Composable RowScope.() -> Unit = { Text(text = "← Catalogue des poêles") }
}
