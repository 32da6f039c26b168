package com.norvibex.apprapport

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file; data class equality compares id, label and icon.
 */
private data class Destination(val id: String, val label: String, val icon: ImageVector)
