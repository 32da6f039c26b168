package com.norvibex.apprapport

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadVmcRowImages(
    uris: List<Uri>,
    images: MutableState<List<Bitmap>>,
    context: Context,
) {
    // Stream reads and bitmap decoding block, so they run on the IO dispatcher.
    val decoded = withContext(Dispatchers.IO) { decodeVmcRowImages(uris, images, context) }
    // Added to the list as it is now: a save or another pick may have changed it meanwhile.
    images.value = (images.value + decoded).take(5)
}
