/*
 * Loads a picked file into shared Compose state on the IO dispatcher. It clears any earlier
 * preview and error first, and tags each successful load with a fresh random operation id.
 */
package com.norvibex.apprapport

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pickFile(
    busy: MutableState<Boolean>,
    preview: MutableState<List<Map<String, Any?>>>,
    error: MutableState<String>,
    context: Context,
    uri: Uri,
    file: MutableState<Map<String, Any?>>,
    operationId: MutableState<String>
) {
    busy.value = true
    preview.value = emptyList()
    error.value = ""
    try {
        file.value = withContext(Dispatchers.IO) { readPickedFile(context, uri) }
        // The id changes only after a successful read, so a failed pick keeps the old id and
        // empties the file map.
        operationId.value = UUID.randomUUID().toString()
    } catch (exception: Exception) {
        error.value = exception.localizedMessage.orEmpty()
        file.value = emptyMap()
    } finally {
        busy.value = false
    }
}
