package com.norvibex.apprapport

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Gère le tracé d'une signature au doigt : chaque début de glissement
 * ajoute un nouveau trait, que chaque déplacement prolonge de la position
 * courante du pointeur.
 */
class SignatureDragHandler(
    private val strokes: SnapshotStateList<List<Offset>>
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Each move is consumed, so other handlers do not also act on it.
        detectDragGestures(
            onDragStart = { offset ->
                strokes.add(listOf(offset))
            },
            onDrag = { change, _ ->
                change.consume()
                val lastIndex = strokes.lastIndex
                if (lastIndex >= 0) {
                    // Replacing the last stroke with an extended copy lets the state list register
                    // a change and redraw it.
                    strokes[lastIndex] = strokes.last() + change.position
                }
            }
        )
    }
}
