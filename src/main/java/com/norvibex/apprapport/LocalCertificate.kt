/*
 * Reads "options" as a list of its string entries, or empty when it is missing.
 */
package com.norvibex.apprapport

internal fun Map<String, Any?>.options(): List<String> =
    (this["options"] as? List<*>)?.filterIsInstance<String>().orEmpty()
