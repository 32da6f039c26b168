/*
 * Models a list of priced service lines stored as a JSON string: readPrices parses and bounds it,
 * encodePrices writes it back, and validPrices checks it before it is accepted. priceAmounts turns
 * each line into HT, TVA and TTC cents from either a typed HT price or a typed TTC total, and
 * priceCents parses the decimal strings it relies on. PricingField renders the lines, and every
 * edit re-encodes the whole list through the changed callback, so the caller owns the JSON and
 * passes it back in as value.
 */
package com.norvibex.apprapport

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs

/**
 * Rate strings accepted by readPrices and offered in the rate picker; priceAmounts maps these same
 * three strings to per-mille values and returns null for any other, so a new rate must be added in
 * both places.
 */
val priceRates = listOf("5.5", "10", "20")
/**
 * Accepts comma or dot as separator, up to seven integer digits and at most two decimals, so
 * "12,5" gives 1250 and "3" gives 300; a leading sign fails the match, so callers strip a minus
 * themselves.
 */
fun priceCents(value: String): Long? {
    val v = value.trim().replace(',', '.')
    if (!v.matches(Regex("[0-9]{1,7}(\\.[0-9]{1,2})?"))) return null
    val parts = v.split('.')
    return parts[0].toLong() * 100 + (parts.getOrElse(1) { "" }.padEnd(2, '0')).toLong()
}
// Returns (HT, TVA, TTC) in cents; rates are expressed in per-mille, the recycling participation is 50 cents.
fun priceAmounts(row: PriceLine): Triple<Long, Long, Long>? {
    if (row.manual && row.ttc != null) {
        val ttc = priceCents(row.ttc) ?: return null
        val eco = if (row.eco && row.ecoTaxMode == "excluded") 50L else 0L
        // A TTC line may not carry an eco mode other than excluded or a VAT correction, and must
        // exceed the 50 cents it sets aside.
        if (ttc <= eco || (row.eco && row.ecoTaxMode != "excluded") || row.vatAdjustment != null) return null
        val rate = when (row.rate) { "5.5" -> 55L; "10" -> 100L; "20" -> 200L; else -> return null }
        // Split the entered TTC amount back into HT and TVA
        val gross = ttc - eco
        // Rounds gross / (1 + rate) to the nearest cent by adding half the divisor: 1200 cents at
        // 200 per mille gives (1200000 + 600) / 1200 = 1000 HT and 200 TVA, so HT plus TVA always
        // equals the gross.
        val ht = (gross * 1000 + (1000 + rate) / 2) / (1000 + rate)
        return Triple(ht, gross - ht, ttc)
    }
    // Only manual lines may start with a minus, for discounts; the magnitude goes through
    // priceCents and is then negated.
    val ht = if (row.manual && row.ht.trim().startsWith("-")) -(priceCents(row.ht.trim().drop(1)) ?: return null) else priceCents(row.ht) ?: return null
    // Manual HT adjustments must be non-zero and carry no eco participation or VAT correction.
    if (row.manual && (ht == 0L || row.eco || row.ecoTaxMode != null || row.vatAdjustment != null)) return null
    val correction = if (row.eco && row.ecoTaxMode == "excluded") 50L else 0L
    // Excluded participation stays outside the taxed base, while any other eco mode folds the 50
    // cents into HT so it bears VAT: at 20 %, 1000 HT gives 1250 TTC when excluded but 1050 + 210
    // = 1260 otherwise.
    val baseHt = ht + if (row.eco && correction == 0L) 50L else 0L
    val rate = when (row.rate) { "5.5" -> 55L; "10" -> 100L; "20" -> 200L; else -> return null }
    // Rounds half away from zero on the magnitude, so -1000 at 55 per mille gives -55, then adds
    // the stored correction in cents.
    val vat = ((if (baseHt < 0) -1L else 1L) * ((abs(baseHt) * rate + 500) / 1000)) + (row.vatAdjustment ?: 0)
    // Only manual lines may end with negative VAT.
    if (vat < 0 && !row.manual) return null
    return Triple(baseHt, vat, baseHt + correction + vat)
}
/**
 * Throws rather than skipping entries: at most 50 entries, only the eight known keys, label, ht
 * and rate as JSON strings (the casts fail otherwise), plus length and rate limits; blank input
 * reads as an empty list and a blank ecoTaxMode as null.
 */
fun readPrices(value: String): List<PriceLine> {
    val array = JSONArray(value.ifBlank { "[]" })
    require(array.length() <= 50)
    return (0 until array.length()).map { index ->
        val item = array.getJSONObject(index)
        require(item.keys().asSequence().all { it in setOf("label", "ht", "rate", "eco", "ecoTaxMode", "vatAdjustment", "manual", "ttc") })
        val label = item.get("label") as String
        val ht = item.get("ht") as String
        val rate = item.get("rate") as String
        require(label.length <= 200 && ht.length <= 12 && rate in priceRates)
        PriceLine(
            label, ht, rate,
            item.optBoolean("eco", false), item.optString("ecoTaxMode").takeIf { it.isNotBlank() },
            if (item.has("vatAdjustment")) item.getInt("vatAdjustment") else null, item.optBoolean("manual", false),
            if (item.has("ttc")) item.getString("ttc") else null
        )
    }
}
/**
 * Any exception counts as invalid. Drafts only need filled HT fields to compute; complete adds a
 * label and valid amounts per line and a non-negative TTC sum, and with required an empty list
 * also fails.
 */
fun validPrices(value: String, complete: Boolean, required: Boolean): Boolean = runCatching {
    val rows = readPrices(value)
    value.length <= 15_000 && (!complete || !required || rows.isNotEmpty())
        && rows.all { (it.ht.isBlank() || priceAmounts(it) != null) && (!complete || (it.label.isNotBlank() && priceAmounts(it) != null)) }
        && (!complete || rows.sumOf { priceAmounts(it)?.third ?: 0L } >= 0)
}.getOrDefault(false)
/**
 * Writes optional keys only when set and manual only when true, matching the defaults readPrices
 * applies.
 */
fun encodePrices(rows: List<PriceLine>): String = JSONArray(rows.map { row ->
    JSONObject(mapOf("label" to row.label, "ht" to row.ht, "rate" to row.rate, "eco" to row.eco)).apply {
        row.ecoTaxMode?.let { put("ecoTaxMode", it) }; row.vatAdjustment?.let { put("vatAdjustment", it) }
        if (row.manual) put("manual", true); row.ttc?.let { put("ttc", it) }
    }
}).toString()
/**
 * Formats in French euro style through a double division.
 */
fun priceEuro(cents: Long): String = NumberFormat.getCurrencyInstance(Locale.FRANCE).format(cents / 100.0)
@Composable
fun PricingField(value: String, editable: Boolean, catalog: List<PriceLine>, changed: (String) -> Unit) {
    // Unparseable stored data shows a message and no editable fields.
    val rows = runCatching { readPrices(value) }.getOrNull() ?: return Text("Bloc tarifs invalide. Contactez l’administration.")
    // Rebuilds the whole list from this render's rows and hands the new JSON to the caller.
    fun update(index: Int, row: PriceLine) = changed(encodePrices(rows.mapIndexed { i, old -> if (i == index) row else old }))
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        rows.forEachIndexed { index, row ->
            val amount = priceAmounts(row)
            if (editable && row.manual) {
                OutlinedTextField(row.label, { update(index, row.copy(label = it.take(200))) }, label = { Text(if (row.ttc == null) "Motif de l’ajustement" else "Nom de la prestation") })
                row.ttc?.let {
                    OutlinedTextField(it, { value -> update(index, row.copy(ttc = value.take(12))) }, label = { Text("Montant TTC") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    // Ticking sets the excluded mode, the only eco mode priceAmounts accepts on a
                    // TTC line; unticking clears it.
                    Row { Checkbox(row.eco, { update(index, row.copy(eco = it, ecoTaxMode = if (it) "excluded" else null)) }); Text("Éco-participation 0,50 € incluse dans le TTC") }
                } ?: OutlinedTextField(row.ht, { update(index, row.copy(ht = it.take(12))) }, label = { Text("Prix hors TVA (peut être négatif)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                SelectField("TVA de l’ajustement", row.rate, priceRates.map { it to "${it.replace('.', ',')} %" }) { update(index, row.copy(rate = it)) }
            } else if (editable) {
                // Matches by equality, so a row equal to no catalog entry shows -1, the
                // placeholder; picking an entry replaces the whole row with that catalog line.
                val position = catalog.indexOf(row)
                SelectField("Prestation ${index + 1}", position.toString(), listOf("-1" to "Choisir une prestation") + catalog.mapIndexed { i, item -> i.toString() to "${item.label} · ${priceEuro(priceAmounts(item)?.third ?: 0)} TTC" }) { selected -> catalog.getOrNull(selected.toIntOrNull() ?: -1)?.let { update(index, it) } }
            } else Text(row.label)
            Text("HT : ${amount?.let { priceEuro(it.first) } ?: "—"} · TVA ${row.rate.replace('.', ',')} %")
            if (row.eco) Text(if (row.ecoTaxMode == "excluded") if (row.manual && row.ttc != null) "Dont participation recyclage : 0,50 € hors TVA" else "Participation recyclage : +0,50 € hors TVA" else "Dont éco-participation : 0,50 € HT")
            Text(amount?.let { "TVA : ${priceEuro(it.second)} · TTC : ${priceEuro(it.third)}" } ?: "Montant HT à compléter (2 décimales maximum).")
            if (editable) TextButton(onClick = { changed(encodePrices(rows.filterIndexed { i, _ -> i != index })) }) { Text("Retirer") }
            HorizontalDivider()
        }
        if (editable && catalog.isEmpty()) Text("Demandez à un administrateur de configurer les prestations dans Paramètres.")
        // The 50-row cap matches readPrices, which would reject a longer list; this button adds
        // the first catalog entry.
        if (editable) OutlinedButton({ catalog.firstOrNull()?.let { changed(encodePrices(rows + it)) } }, enabled = rows.size < 50 && catalog.isNotEmpty()) { Text("Ajouter une prestation") }
        // New manual lines reuse the first row's rate or default to 10; an empty ttc string makes
        // a TTC line, while the next button leaves ttc null for an HT adjustment.
        if (editable) OutlinedButton({ changed(encodePrices(rows + PriceLine("", "", rows.firstOrNull()?.rate ?: "10", manual = true, ttc = ""))) }, enabled = rows.size < 50) { Text("Ajouter une prestation manuelle TTC") }
        if (editable) OutlinedButton({ changed(encodePrices(rows + PriceLine("", "", rows.firstOrNull()?.rate ?: "10", manual = true))) }, enabled = rows.size < 50) { Text("Ajouter un ajustement / remise") }
        val amounts = rows.map { priceAmounts(it) }
        // Totals appear only when every line computes, so no partial sum is shown.
        if (rows.isNotEmpty() && amounts.all { it != null }) {
            val filled = amounts.filterNotNull()
            Text("Total HT : ${priceEuro(filled.sumOf { it.first })}")
            // Excluded participations are shown on their own because they are in each TTC but in
            // neither the HT nor the TVA total.
            val participation = rows.count { it.eco && it.ecoTaxMode == "excluded" } * 50L
            if (participation > 0) Text("Participation hors TVA : ${priceEuro(participation)}")
            Text("Total TVA : ${priceEuro(filled.sumOf { it.second })}")
            Text("Total TTC : ${priceEuro(filled.sumOf { it.third })}", style = MaterialTheme.typography.titleLarge)
        }
    }
}
