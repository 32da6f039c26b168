/*
 * Reads a content URI into memory and returns its display name and its bytes as single-line
 * Base64, which previewWorkListing sends to the store.
 */
package com.norvibex.apprapport

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64

fun readPickedFile(context: Context, uri: Uri): Map<String, String> {
    // error() throws IllegalStateException, which pickFile catches and shows as the message.
    val input = context.contentResolver.openInputStream(uri) ?: error("Fichier inaccessible")
    // Files larger than 2 MiB are rejected
    val bytes = input.use { it.readBytesLimited(2 * 1024 * 1024) } ?: error("Fichier inaccessible")
    val fileName = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        ?: "listing.csv"
    return mapOf("fileName" to fileName, "base64" to Base64.encodeToString(bytes, Base64.NO_WRAP))
}
