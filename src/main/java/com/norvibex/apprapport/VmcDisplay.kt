package com.norvibex.apprapport

/**
 * Equality and hashing compare all four properties, including the row map's entries.
 */
internal data class VmcDisplay(
    val row: Map<String, Any?>,
    val kind: String,
    val section: String,
    val headers: List<String>
)
