/*
 * Sends a short note to a colleague through the store's sendColleaguePop call, using the
 * recipient, text and request id held in Compose state, and reports the outcome through the same
 * state holders.
 */
package com.norvibex.apprapport

import androidx.compose.runtime.MutableState

internal suspend fun sendColleaguePop(
    store: TerrainStore,
    busy: MutableState<Boolean>,
    recipient: MutableState<String>,
    text: MutableState<String>,
    requestId: MutableState<String>,
    nextAt: MutableState<Long>,
    status: MutableState<String>
) {
    // busy stays true for the whole call and is cleared in finally, whether the call succeeds or
    // fails.
    busy.value = true
    try {
        val result = store.call(
            "sendColleaguePop",
            mapOf(
                "recipientId" to recipient.value,
                "text" to text.value,
                "requestId" to requestId.value
            )
        )
        // A missing or non-numeric nextAt becomes 0L, and a fractional number is truncated to a
        // Long.
        nextAt.value = ((result["nextAt"] as? Number)?.toLong()) ?: 0L
        text.value = ""
        status.value = "Petit mot envoyé !"
    } catch (error: Exception) {
        status.value = error.localizedMessage.orEmpty()
    } finally {
        busy.value = false
    }
}
