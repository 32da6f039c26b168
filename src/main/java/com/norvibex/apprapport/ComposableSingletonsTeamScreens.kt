package com.norvibex.apprapport

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * These labels capture nothing, so reusing one lambda each lets Compose skip recomposing these
 * slots.
 */
internal object ComposableSingletonsTeamScreens {

/**
 * Lambdas without a receiver fit plain `() -> Unit` slots; RowScope ones only fit Row-scoped slots
 * such as button content.
 */
internal val `lambda-1`: @Composable () -> Unit = { Text(text = "Rechercher du matériel") }

internal val `lambda-2`: @Composable RowScope.() -> Unit = { Text(text = "Actualiser") }

internal val `lambda-3`: @Composable RowScope.() -> Unit = { Text(text = "Modifier") }

internal val `lambda-4`: @Composable () -> Unit = { Text(text = "Nom, entreprise ou spécialité") }

internal val `lambda-5`: @Composable RowScope.() -> Unit = { Text(text = "Modifier") }

internal val `lambda-6`: @Composable RowScope.() -> Unit = { Text(text = "Modifier ma saisie") }

internal val `lambda-7`: @Composable () -> Unit = { Text(text = "Information sur les congés") }

internal val `lambda-8`: @Composable RowScope.() -> Unit = { Text(text = "J’ai compris") }
}
