/*
 * Asks the store to email a field report, then turns the returned status into a user message. A
 * send counts only when the status matches the mode: simulated in demo mode, sent otherwise.
 */
package com.norvibex.apprapport

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun sendReportEmailRequest(store: TerrainStore, reportId: String, requestId: String, to: MutableState<String>, subject: MutableState<String>, body: MutableState<String>, sent: MutableState<Boolean>, status: MutableState<String>, busy: MutableState<Boolean>) {
    // Cancellation is rethrown so the calling coroutine still stops, other errors become the
    // status text, and busy is cleared in finally either way.
    try {
        val result = store.call("sendFieldReportEmail", mapOf("id" to reportId, "to" to to.value.trim(), "subject" to subject.value, "message" to body.value, "requestId" to requestId))
        val deliveryStatus = result.text("status")
        // A simulated status outside demo mode, or a sent status inside it, leaves sent untouched.
        if (deliveryStatus == "simulated") { if (store.demo) { sent.value = true; status.value = "Simulation terminée. Aucun e-mail n’a été envoyé." } }
        else if (deliveryStatus == "sent" && !store.demo) { sent.value = true; status.value = "E-mail accepté par le serveur d’envoi. Livraison au client non confirmée." }
        // Any other outcome, such as an empty or unknown status, gets the warning to check receipt
        // before retrying.
        if (!sent.value) status.value = "Envoi non confirmé. Vérifiez la réception avant de réessayer."
    } catch (error: CancellationException) { throw error } catch (error: Exception) { status.value = error.localizedMessage.orEmpty() } finally { busy.value = false }
}
