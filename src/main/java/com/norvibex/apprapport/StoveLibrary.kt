/*
 * Keeps one user's stove model catalog and their downloaded models, saved under the "stoves" entry
 * of a LocalVault, with GLB files stored in a "models" folder and named by their SHA-256. The
 * catalog starts with a demo model bundled in assets. refresh replaces the catalog from the
 * backend and drops downloads that are no longer listed. download fetches a file from Firebase
 * Storage, checks its size and hash, then moves it into place. remove forgets a download and may
 * delete its file. models and downloads are Compose state, and each change to them is followed by
 * persist.
 */
package com.norvibex.apprapport

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

class StoveLibrary(private val context: Context, private val uid: String) {
    private val vault = LocalVault(context, uid)
    internal val directory = File(vault.directory, "models").apply { mkdirs() }
    val demo = toRow(JSONObject(context.assets.open("stoves/model.json").bufferedReader().use { it.readText() }))
    var models by mutableStateOf(listOf(demo) + rows(vault.read("stoves"), "catalog")); private set
    var downloads by mutableStateOf(rows(vault.read("stoves"), "downloads")); private set

    fun file(model: Map<String, Any?>): File? {
        if (text(model, "id") == "demo-stove") {
            val target = File(directory, "demo.glb")
            if (!target.exists()) context.assets.open("stoves/poele-demo.glb").use { input -> FileOutputStream(target).use { input.copyTo(it) } }
            return target
        }
        val file = row(row(model, "files"), "glb")
        // The hash must be 64 lowercase hex characters, so the file name built from it stays
        // inside directory.
        if (!text(file, "sha256").matches(Regex("[a-f0-9]{64}"))) return null
        val target = File(directory, "${text(file, "sha256")}.glb")
        // A file whose length differs from the declared size counts as absent, so this returns
        // null.
        return target.takeIf { it.exists() && file["size"] is Number && it.length() == (file["size"] as Number).toLong() }
    }

    /**
     * The demo is left out because it is rebuilt from assets on construction.
     */
    private fun persist() = vault.write("stoves", mapOf("catalog" to models.filterNot { text(it, "id") == "demo-stove" }, "downloads" to downloads))

    suspend fun refresh(store: TerrainStore) {
        // The check runs after the call returns, so a session that switched users meanwhile throws
        // before another user's state is overwritten.
        val value = store.call("listStoveModels"); check(store.session?.uid == uid)
        models = listOf(demo) + rows(value, "models")
        // If downloads hold ids a and b and the new catalog lists only a, then b is removed.
        downloads.filter { local -> models.none { text(it, "id") == text(local, "id") } }.forEach(::remove)
        persist()
    }

    suspend fun download(model: Map<String, Any?>) {
        val file = row(row(model, "files"), "glb"); val size = (file["size"] as? Number)?.toLong() ?: 0L; val hash = text(file, "sha256")
        // Files larger than 50 MiB are rejected.
        if (size !in 1L..52_428_800L || !hash.matches(Regex("[a-f0-9]{64}"))) throw IllegalArgumentException("Ce modèle ne possède pas encore de fichier GLB Android.")
        // finally deletes this temp file; after a successful rename it no longer exists, so the
        // delete does nothing.
        val temp = File(directory, "$hash.download")
        try {
            FirebaseStorage.getInstance().reference.child(text(file, "path")).getFile(temp).await()
            withContext(Dispatchers.IO) {
                val digest = MessageDigest.getInstance("SHA-256")
                temp.inputStream().use { input -> val buffer = ByteArray(65536); while (true) { val read = input.read(buffer); if (read == -1) break; digest.update(buffer, 0, read) } }
                // "%02x" gives lowercase hex, which matches the format of the stored hash.
                if (temp.length() != size || digest.digest().joinToString("") { "%02x".format(it) } != hash) throw IllegalStateException("Téléchargement incomplet. Réessayez.")
                if (!temp.renameTo(File(directory, "$hash.glb"))) throw IllegalStateException("Enregistrement du modèle impossible.")
            }
            // The model goes to the front, replacing any earlier entry with the same id.
            downloads = listOf(model) + downloads.filterNot { text(it, "id") == text(model, "id") }; persist()
        } finally { temp.delete() }
    }

    fun remove(model: Map<String, Any?>) {
        // Filtering first keeps this model's own entry from counting as a sharer below.
        downloads = downloads.filterNot { text(it, "id") == text(model, "id") }; persist()
        val hash = text(row(row(model, "files"), "glb"), "sha256")
        // Keep the file while another download still shares the same content.
        if (downloads.any { text(row(row(it, "files"), "glb"), "sha256") == hash }) return
        // For the demo this deletes demo.glb, which file() copies again on the next request.
        file(model)?.delete()
    }
}
