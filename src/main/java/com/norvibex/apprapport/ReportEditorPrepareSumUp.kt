/*
 * Asks the store to prepare a payment for report id, builds a SumUp deep link from the returned
 * amount, keys and the report's client name, and opens it. paymentBusyState stays true for the
 * whole call, and paymentPreparedState is set only once the link has been launched.
 */
package com.norvibex.apprapport

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.Locale

suspend fun reportEditorPrepareSumUp(
    store: TerrainStore,
    id: String,
    context: Context,
    report: Map<String, Any>,
    paymentBusyState: MutableState<Boolean>,
    paymentPreparedState: MutableState<Boolean>,
) {
    paymentBusyState.value = true
    try {
        val payment = store.call("prepareReportPayment", mapOf("id" to id))
        // Cents become a two-decimal string with a dot separator whatever the device locale, so
        // 1234 cents gives 12.34.
        val amount = String.format(Locale.US, "%.2f", number(payment, "amountCents") / 100.0)
        // Payment request handed to the SumUp merchant app through its deep link.
        val uri =
            Uri.parse("sumupmerchant://pay/1.0")
                .buildUpon()
                .appendQueryParameter("affiliate-key", text(payment, "affiliateKey"))
                .appendQueryParameter("app-id", context.packageName)
                .appendQueryParameter("total", amount)
                .appendQueryParameter("currency", "EUR")
                .appendQueryParameter("title", text(report, "clientName").take(80))
                .appendQueryParameter("foreign-tx-id", text(payment, "foreignId"))
                .appendQueryParameter("callback", "herisson://sumup-callback")
                .build()
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
            // Reached only if startActivity returned, so a missing handler leaves the prepared
            // flag as it was.
            paymentPreparedState.value = true
        } catch (error: ActivityNotFoundException) {
            store.error = "Installez et connectez l’application SumUp pour utiliser le Solo Lite."
        }
    } finally {
        // Runs even when the store call throws, so the busy flag is always reset.
        paymentBusyState.value = false
    }
}
