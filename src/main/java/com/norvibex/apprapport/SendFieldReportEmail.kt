/*
 * Sends a field report by e-mail through the store's "sendFieldReportEmail" call, raising the
 * sending flag around the call and putting the result into the caller's status state.
 */
package com.norvibex.apprapport

import androidx.compose.runtime.MutableState

internal suspend fun sendFieldReportEmail(
    store: TerrainStore,
    id: String,
    requestId: String,
    sending: MutableState<Boolean>,
    to: MutableState<String>,
    subject: MutableState<String>,
    message: MutableState<String>,
    shared: MutableState<Boolean>,
    status: MutableState<String>
) {
    sending.value = true
    try {
        store.call(
            "sendFieldReportEmail",
            mapOf("id" to id, "to" to to.value.trim(), "subject" to subject.value, "message" to message.value, "requestId" to requestId)
        )
        // Set only when the call returns without throwing.
        shared.value = true
        status.value = "E-mail accepté par le serveur d’envoi."
    } catch (error: Exception) {
        status.value = error.localizedMessage.orEmpty()
    } finally {
        // Runs on success and on failure, so sending never stays true after an error.
        sending.value = false
    }
}
