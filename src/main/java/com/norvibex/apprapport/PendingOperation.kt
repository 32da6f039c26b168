/*
 * A queued operation with an id, a target and a payload, plus optional file and error text; row()
 * gives the same fields as a map.
 */
package com.norvibex.apprapport

data class PendingOperation(
    val id: String,
    val target: String,
    val payload: Map<String, Any?>,
    val file: String = "",
    val error: String = "",
) {
    fun row(): Map<String, Any?> = mapOf(
        "id" to id,
        "target" to target,
        "payload" to payload,
        "file" to file,
        "error" to error,
    )
}
