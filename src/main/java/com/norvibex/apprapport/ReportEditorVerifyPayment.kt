/*
 * Asks the store to verify the report's payment, keeping paymentBusyState true meanwhile and
 * setting an error only when the returned status is pending.
 */
package com.norvibex.apprapport

import androidx.compose.runtime.MutableState

suspend fun reportEditorVerifyPayment(
    store: TerrainStore,
    id: String,
    paymentBusyState: MutableState<Boolean>,
) {
    paymentBusyState.value = true
    try {
        val response = store.call("verifyReportPayment", mapOf("id" to id))
        if (text(response, "status") == "pending") {
            store.error = "Paiement encore en attente chez SumUp. Réessayez dans quelques instants."
        }
    } finally {
        paymentBusyState.value = false
    }
}
