/*
 * Copies the current PDF file into the stream that the content resolver opens for a Uri.
 */
package com.norvibex.apprapport

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.FileInputStream

fun writePdfTo(
    context: Context,
    uri: Uri,
    pdfFile: MutableState<File?>,
) {
    // If the stream is null nothing happens. If pdfFile holds no file, the stream opens and closes
    // with nothing copied.
    context.contentResolver.openOutputStream(uri)?.use { output ->
        pdfFile.value?.let { file ->
            FileInputStream(file).use { input -> input.copyTo(output) }
        }
    }
}
