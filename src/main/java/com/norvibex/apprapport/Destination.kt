package com.norvibex.apprapport

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Internal (TerrainApp.kt lists the destinations); data class equality compares id, label and icon.
 */
internal data class Destination(val id: String, val label: String, val icon: ImageVector)
