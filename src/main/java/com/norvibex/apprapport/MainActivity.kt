/*
 * Builds the activity's Compose content. A Material 3 light scheme made from the app's colour
 * values wraps a TerrainStore view model. That store's restore is launched once with this
 * activity, and the same store and activity are handed to TerrainApp.
 */
package com.norvibex.apprapport

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            MaterialTheme(colorScheme = lightColorScheme(
                primary = Ember, primaryContainer = Yellow, onPrimaryContainer = Ink,
                secondary = Ink, secondaryContainer = Paper, onSecondaryContainer = Ink, tertiary = Yellow,
                background = Paper, surface = Sheet, surfaceVariant = Border, surfaceContainerHigh = Paper
            )) {
                val store: TerrainStore = viewModel()
                // Keyed on Unit, so recompositions do not relaunch restore, but a recreated
                // activity runs it again on the surviving store.
                LaunchedEffect(Unit) { store.restore(this@MainActivity) }
                TerrainApp(store, this@MainActivity)
            }
        }
    }
}
