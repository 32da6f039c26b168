/*
 * Uploads each picked bitmap to Firebase Storage as a JPEG, then sends the note and the upload
 * paths to the saveVmcRemark call, clears the inputs and refreshes. The saving flag is raised for
 * the whole run and reset in finally, even when a step fails.
 */
package com.norvibex.apprapport

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.tasks.await

internal suspend fun saveVmcRemark(store: TerrainStore, folderId: String, sheetId: String, row: Map<String, Any?>, note: MutableState<String>, pictures: MutableState<List<Bitmap>>, onRefresh: suspend () -> Unit, saving: MutableState<Boolean>) {
    saving.value = true
    try {
        // With no session, error throws before any upload happens.
        val uid = store.session?.uid ?: error("Reconnectez-vous.")
        // Uploads run one after another; if one fails, files already uploaded remain and no remark
        // is saved.
        val photos = pictures.value.map { bitmap ->
            val bytes = ByteArrayOutputStream().use { output -> bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output); output.toByteArray() }
            // A random UUID gives each photo its own name under the folder and user.
            val storagePath = "vmcPhotos/$folderId/$uid/${UUID.randomUUID()}.jpg"
            FirebaseStorage.getInstance().reference.child(storagePath).putBytes(bytes, StorageMetadata.Builder().setContentType("image/jpeg").build()).await()
            storagePath
        }
        store.call("saveVmcRemark", mapOf("folderId" to folderId, "sheetId" to sheetId, "rowNumber" to row.number("number"), "text" to note.value, "photos" to photos))
        // The inputs are cleared only after the call succeeds, so a failure keeps the note and
        // pictures for a retry.
        note.value = ""; pictures.value = emptyList()
        onRefresh()
    } finally { saving.value = false }
}
