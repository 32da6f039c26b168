/*
 * Renders every page of a newly generated demo report PDF into full-size ARGB bitmaps, then
 * deletes the temporary file even when rendering throws.
 */
package com.norvibex.apprapport

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

fun renderDemoPages(context: Context, report: Map<String, Any?>, sample: Map<String, Any?>, mediaSnapshot: Map<String, Any?>): List<Bitmap> {
    val file = renderDemoReportPdf(context, report, sample, mediaSnapshot)
    try {
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        // Closing the renderer also closes the descriptor before the delete, and each page is
        // closed before the next opens, since PdfRenderer allows only one open page.
        return PdfRenderer(descriptor).use { r ->
            List(r.pageCount) { index ->
                r.openPage(index).use { page ->
                    Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888).also { bitmap ->
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    }
                }
            }
        }
    } finally {
        file.delete()
    }
}
