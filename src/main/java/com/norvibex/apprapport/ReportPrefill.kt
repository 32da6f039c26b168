/*
 * Builds a report's starting field values from the template's modules and the visit details, keyed
 * by module id.
 */
package com.norvibex.apprapport

fun initialReportValues(
    template: Map<String, Any?>,
    clientName: String,
    address: String,
    day: String,
    technician: String,
    siteName: String = "",
    postalCode: String = "",
    city: String = ""
): Map<String, String> {
    // "site" falls back to the address, so an empty siteName with address "Main St 1" gives site
    // "Main St 1", while "building" stays blank and is dropped.
    val values = mapOf(
        "building" to siteName,
        "address" to address,
        "site" to siteName.ifBlank { address },
        "client-address" to address,
        "customer-address" to address,
        "client" to clientName,
        "client-name" to clientName,
        "customer-name" to clientName,
        "postal-code" to postalCode,
        "city" to city,
        "technician" to technician,
        "date" to day,
        "visit-date" to day,
        "reception-date" to day,
        "signed-on" to day
    )

    // Pricing modules start with an empty list; text-like modules are prefilled from the known values.
    return template.rows("modules").mapNotNull { module ->
        val id = module.text("id")
        when {
            // This is checked first, so a pricing module gets "[]" even if its id matches a known
            // key; with duplicate ids, toMap keeps the last.
            module.text("type") == "pricing" -> id to "[]"
            else -> values[id]?.takeIf { it.isNotBlank() && module.text("type") in listOf("text", "textarea", "date") }?.let { id to it }
        }
    }.toMap()
}
