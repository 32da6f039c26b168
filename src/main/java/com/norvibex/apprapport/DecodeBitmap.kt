/*
 * Decodes a whole byte array into a Bitmap, null when undecodable.
 */
package com.norvibex.apprapport

import android.graphics.Bitmap
import android.graphics.BitmapFactory

fun decodeBitmap(bytes: ByteArray): Bitmap? =
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
