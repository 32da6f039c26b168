/*
 * Opening addresses, sharing and exporting files, and reading images and streams within limits.
 */
package com.norvibex.apprapport

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream

fun openUrl(context: Context, url: String) =
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

/** Shares a file of the app's cache through the FileProvider "<package>.files". */
fun shareFile(context: Context, file: File, mime: String) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    val send = Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, file.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Writes a callable's fileName/base64 answer to the cache; pdf asks for a .pdf file. */
fun exportFile(context: Context, payload: Map<String, Any?>, pdf: Boolean = false): File {
    val name = payload.text("fileName", if (pdf) "rapport.pdf" else "document").substringAfterLast('/').ifBlank { "document" }
    val file = File(File(context.cacheDir, "exports").apply { mkdirs() }, if (pdf && !name.endsWith(".pdf", true)) "$name.pdf" else name)
    file.writeBytes(Base64.decode(payload.text("base64"), Base64.DEFAULT))
    return file
}

/** Decodes a picked image, scales it down to 1600 px on its longer side and encodes it as JPEG. */
fun imageBytes(context: Context, uri: Uri): ByteArray {
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("Image inaccessible.")
    val bitmap = decodeBitmap(bytes) ?: error("Image illisible.")
    val scale = minOf(1f, 1600f / maxOf(bitmap.width, bitmap.height))
    val scaled = if (scale < 1f) Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true) else bitmap
    return ByteArrayOutputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it); it.toByteArray() }
}

/** The whole stream, or null when it holds more than limit bytes. */
fun InputStream.readBytesLimited(limit: Int): ByteArray? {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = read(buffer)
        if (read < 0) return out.toByteArray()
        out.write(buffer, 0, read)
        if (out.size() > limit) return null
    }
}
