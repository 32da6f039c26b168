/*
 * Holds fixed composable lambdas for a delete-confirmation dialog: French title and body text, a
 * blank slot and button labels, created once and reused.
 */
package com.norvibex.apprapport

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Reusable content lambdas for the form dialogs and their buttons.

internal val deleteDialogTitle: @Composable () -> Unit = {
    Text(text = "Supprimer cet élément ?")
}

internal val deleteDialogText: @Composable () -> Unit = {
    Text(text = "Il ne sera plus affiché dans l’application.")
}

internal val emptyContent: @Composable () -> Unit = {
}

/**
 * Shows the same text as cancelButtonLabel, but is a separate lambda instance.
 */
internal val secondCancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Annuler")
}

/**
 * The theme's error colour sets the delete label apart from the plain cancel labels.
 */
internal val deleteButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Supprimer",
        color = MaterialTheme.colorScheme.error,
    )
}

internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Annuler")
}
