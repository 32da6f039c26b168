/*
 * Shows a horizontally scrolling row of equipment photos, each downloaded by its path from
 * Firebase Storage and decoded to a bitmap in a coroutine tied to that path. Each thumbnail shows
 * a spinner, then either the image or a failure message, and tapping a loaded image opens it
 * larger in a dialog. When a remove callback is given, each photo gets a button that passes its
 * path back to the caller, who owns the list.
 */
package com.norvibex.apprapport

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.google.firebase.storage.FirebaseStorage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

@Composable
fun EquipmentPhotos(
    paths: List<String>,
    remove: ((String) -> Unit)? = null
) {
    // With no paths nothing is drawn, not even an empty row.
    if (paths.isEmpty()) return
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        paths.forEach { path ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Each path gets its own loader and state, so a path listed twice is downloaded
                // twice.
                EquipmentPhoto(path)
                if (remove != null) {
                    TextButton(onClick = { remove(path) }) { Text("Retirer") }
                }
            }
        }
    }
}

@Composable
private fun EquipmentPhoto(path: String) {
    // Keying on path resets bitmap and failed when this slot is reused for another path, so an old
    // image never shows under a new path.
    var bitmap by remember(path) { mutableStateOf<Bitmap?>(null) }
    var failed by remember(path) { mutableStateOf(false) }
    var showFull by remember { mutableStateOf(false) }
    // The effect restarts when the path changes and cancels the previous download.
    LaunchedEffect(path) {
        try {
            // The download fails for files above 10 MiB (10 × 1024 × 1024 = 10,485,760 bytes), and
            // that error ends in the generic catch below.
            val bytes = FirebaseStorage.getInstance().reference.child(path)
                .getBytes(10L * 1024 * 1024).await()
            // decodeByteArray returns null instead of throwing for bytes that are not a decodable
            // image, so the next line marks the slot failed.
            bitmap = withContext(Dispatchers.IO) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
            failed = bitmap == null
        } catch (exception: CancellationException) {
            // Rethrown so that leaving the composition or a path change cancels the coroutine
            // instead of being shown as a failed photo.
            throw exception
        } catch (exception: Exception) {
            failed = true
        }
    }
    // Tapping is disabled while loading and after a failure, so the dialog opens only once a
    // bitmap exists.
    Box(
        modifier = Modifier
            .size(104.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Paper)
            .clickable(enabled = bitmap != null) { showFull = true },
        contentAlignment = Alignment.Center
    ) {
        // Copied to a local val because a delegated state property cannot be smart-cast after the
        // null check.
        val loaded = bitmap
        when {
            loaded != null -> Image(
                bitmap = loaded.asImageBitmap(),
                contentDescription = "Agrandir la photo du matériel",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            failed -> Text(
                "Photo indisponible",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(8.dp)
            )
            else -> CircularProgressIndicator(Modifier.size(24.dp))
        }
    }
    if (showFull) {
        // Without a bitmap the dialog is skipped.
        val preview = bitmap ?: return
        AlertDialog(
            onDismissRequest = { showFull = false },
            confirmButton = { TextButton(onClick = { showFull = false }) { Text("Fermer") } },
            title = { Text("Photo du matériel") },
            text = {
                Image(
                    bitmap = preview.asImageBitmap(),
                    contentDescription = "Photo du matériel",
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 480.dp),
                    contentScale = ContentScale.Fit
                )
            }
        )
    }
}
