/*
 * Reads an image's bytes from a Uri by delegating to imageBytes.
 */
package com.norvibex.apprapport

import android.content.Context
import android.net.Uri

fun readImageBytes(
    context: Context,
    uri: Uri,
) = imageBytes(context, uri)
