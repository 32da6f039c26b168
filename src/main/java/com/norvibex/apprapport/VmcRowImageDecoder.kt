package com.norvibex.apprapport

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.compose.runtime.MutableState

// Decodes only as many of the picked images as still fit in the row's limit of five.
internal fun decodeVmcRowImages(
    uris: List<Uri>,
    images: MutableState<List<Bitmap>>,
    context: Context,
): List<Bitmap> =
    uris.take(5 - images.value.size).mapNotNull { uri ->
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    }
