/*
 * One price line; amounts are kept as strings and optional settings default to off or null.
 */
package com.norvibex.apprapport

data class PriceLine(
    val label: String,
    val ht: String,
    val rate: String,
    val eco: Boolean = false,
    val ecoTaxMode: String? = null,
    val vatAdjustment: Int? = null,
    val manual: Boolean = false,
    val ttc: String? = null,
)
