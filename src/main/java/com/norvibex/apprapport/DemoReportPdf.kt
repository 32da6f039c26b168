/*
 * Draws a demo report into a multi-page PDF in the app cache and returns that file. A local
 * startPage closes any open page and opens the next with its header band, footer and page number.
 * A local block lays text out at a fixed width and draws it line by line at the shared cursor,
 * breaking pages as needed. Both work through one PageState. Output goes in order: title,
 * recipient lines, each module by type, photos per photo module, then the signature placeholder;
 * after that the last page is finished and written.
 */
package com.norvibex.apprapport

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min

/**
 * Mutable cursor shared by the local drawing functions; page stays null and canvas uninitialised
 * until the first startPage call, so nothing may draw before it.
 */
private class PageState(
    val document: PdfDocument,
    val paint: Paint,
    val accent: Int,
    val dark: Int,
) {
    var page: PdfDocument.Page? = null
    lateinit var canvas: android.graphics.Canvas
    var pageNumber = 0
    var y = 0f
}

fun renderDemoReportPdf(context: Context, report: Map<String, Any?>, values: Map<String, Any?>, media: Map<String, Any?>): File {
    val dark = Color.rgb(28, 27, 25)
    val accent = Color.rgb(194, 65, 12)
    val template = report.row("template")
    // createTempFile adds a unique middle part, so repeated renders each get a new file.
    val file = File.createTempFile("specimen-fumo-", ".pdf", context.cacheDir)
    val document = PdfDocument()
    val state = PageState(document, Paint(Paint.ANTI_ALIAS_FLAG), accent, dark)
    try {
        fun label(module: Map<String, Any?>) = module.text("label")

        fun startPage() {
            // PdfDocument allows one open page at a time, so the previous page is finished before
            // the next one starts.
            state.page?.let { document.finishPage(it) }
            state.pageNumber += 1
            val page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, state.pageNumber).create())
            state.page = page
            state.canvas = page.canvas
            state.canvas.drawColor(Color.rgb(251, 249, 244))
            state.paint.color = accent
            state.canvas.drawRect(34f, 35f, 561f, 38f, state.paint)
            state.paint.color = dark; state.paint.textSize = 10f; state.paint.typeface = Typeface.DEFAULT_BOLD
            state.canvas.drawText("ATELIER EXEMPLE", 34f, 57f, state.paint)
            state.canvas.drawText("SPÉCIMEN · DONNÉES FICTIVES", 34f, 806f, state.paint)
            state.canvas.drawText("Page ${state.pageNumber}", 512f, 806f, state.paint)
            // Body text starts below the header; 774 is the lowest line bottom allowed before a
            // break.
            state.y = 79f
        }

        fun block(content: String, size: Float, bold: Boolean, spacing: Float = 0f) {
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = if (bold) accent else dark; textSize = size; typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT }
            // Wraps at 527 points, the width between the 34 and 561 margins.
            val layout = StaticLayout.Builder.obtain(content, 0, content.length, paint, 527).setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).build()
            // Keep the block together with the following space unless it is taller than a page
            if (842f - state.y < spacing + layout.height + 70f && layout.height < 630) startPage()
            // For example, at y 700 a 60-point block with spacing 16 needs 146 against 142 left,
            // so it moves to a new page; blocks of 630 or more start in place and break per line
            // below.
            for (line in 0 until layout.lineCount) {
                val top = layout.getLineTop(line)
                val bottom = layout.getLineBottom(line)
                if (state.y + (bottom - top) > 774f) startPage()
                // Each line is clipped to its own band and shifted so its layout top lands at
                // state.y, letting a block split across pages between lines.
                val save = state.canvas.save()
                state.canvas.clipRect(34f, state.y, 561f, state.y + (bottom - top))
                state.canvas.translate(34f, state.y - top)
                layout.draw(state.canvas)
                state.canvas.restoreToCount(save)
                state.y += bottom - top
            }
            state.y += if (bold) 5f else 10f
        }

        startPage()
        block(template.text("name"), size = 24f, bold = true)
        val recipient = listOf(report.text("clientName"), report.text("clientAddress"), report.text("date"))
        .filter { it.isNotBlank() }
            .joinToString("\n")
        block(recipient, size = 13f, bold = false)
        // Only the chimney-sweeping template orders its modules by certificate step
        val orderedModules = template.rows("modules").sortedWith(compareBy { module -> if (template.text("id") == LocalCertificate.id) LocalCertificate.step(module) else 0 })
        for (module in orderedModules) {
            val id = module.text("id"); val field = values.text(id); val moduleLabel = label(module)
            when (module.text("type")) {
                "heading", "photo", "signature" -> Unit
                "checkbox" -> if (field == "true") block("• $moduleLabel", size = 12f, bold = false)
                "pricing" -> {
                    // A value that fails to parse yields no lines, so the whole module is left
                    // out.
                    val priceLines = runCatching { readPrices(field) }.getOrDefault(emptyList())
                    // Lines whose amounts are null are skipped, and the total appears only when
                    // every line has amounts, so it never sums a partial list.
                    if (priceLines.isNotEmpty()) { block(moduleLabel, size = 12f, bold = true, spacing = 16f); priceLines.forEach { line -> priceAmounts(line)?.let { block("${line.label} — ${priceEuro(it.third)} TTC", size = 12f, bold = false) } }; if (priceLines.all { priceAmounts(it) != null }) block("Total TTC : ${priceEuro(priceLines.sumOf { priceAmounts(it)?.third ?: 0L })}", size = 13f, bold = true) }
                }
                else -> {
                    if (field.isNotBlank()) {
                        block(moduleLabel, size = 12f, bold = true, spacing = 16f)
                        block(field, size = 12f, bold = false)
                    }
                }
            }
        }
        val photoRoots = context.cacheDir.canonicalFile
        // Photos come after all text, grouped by photo module in template order and numbered from
        // 1 within each module.
        for (module in template.rows("modules").filter { it.text("type") == "photo" }) {
            val paths = (media[module.text("id")] as? List<*>).orEmpty().mapNotNull { it as? String }
            paths.forEachIndexed { index, path ->
                val source = File(path).canonicalFile
                // Only photos stored directly in the cache directory are drawn
                if (source.parentFile != photoRoots || !source.isFile) return@forEachIndexed
                // A sample size of 4 decodes each side at about a quarter before scaling.
                val options = BitmapFactory.Options().apply { inSampleSize = 4 }
                val bitmap = BitmapFactory.decodeFile(source.path, options) ?: return@forEachIndexed
                try {
                    // Fits 527 by 245 points without enlarging: a decoded 1000 by 800 bitmap gets
                    // min(0.527, 0.30625, 1) = 0.30625 and is drawn about 306 by 245.
                    val scale = min(527f / bitmap.width, min(245f / bitmap.height, 1f)); val height = bitmap.height * scale
                    // The 27 points leave room for the caption; passing the photo height as the
                    // caption's spacing also keeps caption and image on one page.
                    if (state.y + height + 27f > 774f) startPage()
                    block("${label(module)} · ${index + 1}", size = 12f, bold = true, spacing = height)
                    val top = state.y; state.canvas.drawBitmap(bitmap, null, RectF(34f, top, 34f + bitmap.width * scale, top + height), Paint(Paint.FILTER_BITMAP_FLAG)); state.y += height + 12f
                } finally { bitmap.recycle() }
            }
        }
        block("Emplacements de signature", size = 12f, bold = true, spacing = 16f)
        block("Technicien · Client\nSpécimen de démonstration", size = 12f, bold = false)
        state.page?.let { document.finishPage(it) }
        // Writing happens only after the last page is finished.
        FileOutputStream(file).use(document::writeTo)
    } catch (error: Exception) { file.delete(); throw error } finally { runCatching { document.close() } }
    return file
}
