/*
 * Suspends while writePdfTo copies the current PDF to the given Uri on the IO dispatcher.
 */
package com.norvibex.apprapport

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun downloadPdf(
    context: Context,
    uri: Uri,
    pdfFile: MutableState<File?>,
) {
    // The file and stream copy blocks, so it runs off the caller's dispatcher.
    withContext(Dispatchers.IO) {
        writePdfTo(context, uri, pdfFile)
    }
}
