/*
 * Looks up a download URL in Firebase Storage for the loaded folder's file and opens it.
 */
package com.norvibex.apprapport

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.tasks.await

internal suspend fun openVmcReportFile(context: Context, folder: MutableState<Map<String, Any?>?>) {
    // Throws if no folder is loaded, because of the !! on folder.value; sourcePath is used as a
    // Storage path.
    val sourcePath = folder.value!!.text("sourcePath")
    // await suspends until the URL is resolved and rethrows if the lookup fails.
    val url = FirebaseStorage.getInstance().reference.child(sourcePath).downloadUrl.await()
    openUrl(context, url.toString())
}
