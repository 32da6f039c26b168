/*
 * Keeps the client work screen's fixed labels as composable lambdas, each created once in this
 * object. The plain ones fit slots such as placeholders or titles, while those with a RowScope
 * receiver fit Row-based content such as button bodies. The labels cover searching loaded
 * buildings, closing, report history, showing more, and importing and checking a listing.
 */
package com.norvibex.apprapport

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsClientWorkScreenKt {
  internal val buildingSearchLabel: @Composable () -> Unit = {
    Text(text = "Rechercher parmi les bâtiments chargés")
  }

  /**
   * Shows the same text as the other close label, but it is a separate value.
   */
  internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Fermer")
  }

  internal val reportHistoryTitle: @Composable () -> Unit = {
    Text(text = "Historique des rapports")
  }

  internal val showMoreLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Afficher la suite")
  }

  internal val confirmImportLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Confirmer l’import")
  }

  internal val secondCloseLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Fermer")
  }

  internal val importListingTitle: @Composable () -> Unit = {
    Text(text = "Importer un listing")
  }

  /**
   * The 2 MB limit appears only in this label; nothing in this object enforces it.
   */
  internal val chooseListingFileLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Choisir Excel / CSV (2 Mo maximum)")
  }

  internal val checkListingLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Vérifier le listing")
  }
}
