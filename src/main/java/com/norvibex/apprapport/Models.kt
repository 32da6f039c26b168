/*
 * Lenient readers for loosely typed records: a missing or wrongly typed value gives a default
 * instead of throwing. org.json trees are converted into plain maps and lists, so the same readers
 * work on JSON. Helpers also give the Paris calendar day, accent-free search keys, strict ISO day
 * checks and French labels for status codes.
 */
package com.norvibex.apprapport

import org.json.JSONArray
import org.json.JSONObject
import java.text.Normalizer
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale

internal fun Map<String, Any?>.text(key: String, fallback: String = "") = this[key]?.toString() ?: fallback

/**
 * Numbers stored as strings fall back, and fractional values are truncated by toInt, so 2.9 reads
 * as 2.
 */
internal fun Map<String, Any?>.number(key: String, fallback: Int = 0) = (this[key] as? Number)?.toInt() ?: fallback

/**
 * Only a Boolean true counts, so the string "true" reads as false.
 */
internal fun Map<String, Any?>.flag(key: String) = this[key] == true

@Suppress("UNCHECKED_CAST")
internal fun Map<String, Any?>.row(key: String): Map<String, Any?> = (this[key] as? Map<String, Any?>) ?: emptyMap()

@Suppress("UNCHECKED_CAST")
internal fun Map<String, Any?>.rows(key: String): List<Map<String, Any?>> =
    (this[key] as? List<*>)?.mapNotNull { it as? Map<String, Any?> } ?: emptyList()

/**
 * Nested objects and arrays are converted recursively through jsonValue.
 */
internal fun JSONObject.toRow(): Map<String, Any?> = keys().asSequence().associateWith { jsonValue(get(it)) }

internal fun jsonValue(v: Any?): Any? = when (v) {
    is JSONObject -> v.toRow()
    is JSONArray -> List(v.length()) { jsonValue(v.get(it)) }
    // JSON null becomes a Kotlin null, so the readers apply their fallbacks.
    JSONObject.NULL -> null
    else -> v
}

internal fun today(): String = LocalDate.now(ZoneId.of("Europe/Paris")).toString()

/**
 * NFD splits accented letters into a base letter plus marks, and the marks are then stripped, so
 * "Élève" becomes "eleve".
 */
internal fun searchKey(value: String) =
    Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase(Locale.ROOT)

/**
 * The text must parse and also format back identically, so non-canonical forms fail, and parse
 * errors give false.
 */
internal fun validDay(value: String) =
    runCatching { LocalDate.parse(value).toString() == value }.getOrDefault(false)

/**
 * Unknown codes are returned unchanged.
 */
internal fun label(value: String) = mapOf(
    "draft" to "Brouillon", "submitted" to "Envoyé", "pending" to "En attente",
    "approved" to "Validé", "rejected" to "Refusé", "envoyee" to "Envoyée",
    "en_attente" to "En attente", "validee" to "Validée", "refusee" to "Refusée",
    "commandee" to "Commandée", "disponible" to "Disponible", "remise" to "Remise",
)[value] ?: value

/** A Firestore or JSON record as the app reads it. */
typealias Row = Map<String, Any?>

/** Two-argument forms of the extensions above; a null row reads as empty. */
@JvmName("textOf") internal fun text(row: Row?, key: String, fallback: String = "") = row.orEmpty().text(key, fallback)
@JvmName("numberOf") internal fun number(row: Row?, key: String, fallback: Int = 0) = row.orEmpty().number(key, fallback)
@JvmName("flagOf") internal fun flag(row: Row?, key: String) = row.orEmpty().flag(key)
@JvmName("rowOf") internal fun row(row: Row?, key: String) = row.orEmpty().row(key)
@JvmName("rowsOf") internal fun rows(row: Row?, key: String) = row.orEmpty().rows(key)
@JvmName("toRowOf") internal fun toRow(json: JSONObject) = json.toRow()
@JvmName("optionsOf") internal fun options(row: Row) = row.options()
