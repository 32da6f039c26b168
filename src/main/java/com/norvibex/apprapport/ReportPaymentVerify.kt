/*
 * Asks the store to verify a report payment and sets a store error only for a pending status.
 * paymentBusy is cleared even if the call throws.
 */
package com.norvibex.apprapport

import androidx.compose.runtime.MutableState

internal suspend fun reportPaymentVerify(store: TerrainStore, id: String, paymentBusy: MutableState<Boolean>) {
    paymentBusy.value = true
    try { if (text(store.call("verifyReportPayment", mapOf("id" to id)), "status") == "pending") store.error = "Paiement encore en attente chez SumUp. Réessayez dans quelques instants." } finally { paymentBusy.value = false }
}
