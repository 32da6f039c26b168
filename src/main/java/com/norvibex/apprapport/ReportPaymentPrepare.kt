/*
 * Has the store prepare a payment for a report, then builds a payment-app deep link from the reply
 * and opens it. paymentBusy covers the whole attempt.
 */
package com.norvibex.apprapport

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.Locale

internal suspend fun reportPaymentPrepare(store: TerrainStore, id: String, context: Context, report: Map<String, Any?>, paymentBusy: MutableState<Boolean>, paymentPrepared: MutableState<Boolean>) {
    paymentBusy.value = true
    try {
        val payment = store.call("prepareReportPayment", mapOf("id" to id))
        // The amount comes in cents and is formatted under Locale.US with two decimals, so 1250
        // gives 12.50. The title is cut to 80 characters.
        val uri = Uri.parse("sumupmerchant://pay/1.0").buildUpon()
            .appendQueryParameter("affiliate-key", text(payment, "affiliateKey"))
            .appendQueryParameter("app-id", context.packageName)
            .appendQueryParameter("total", String.format(Locale.US, "%.2f", number(payment, "amountCents") / 100.0))
            .appendQueryParameter("currency", "EUR")
            .appendQueryParameter("title", text(report, "clientName").take(80))
            .appendQueryParameter("foreign-tx-id", text(payment, "foreignId"))
            .appendQueryParameter("callback", "exampleapp://sumup-callback")
            .build()
        // paymentPrepared is set only after an activity accepts the link. A missing app becomes a
        // store error, and other exceptions propagate.
        try { context.startActivity(Intent(Intent.ACTION_VIEW, uri)); paymentPrepared.value = true } catch (e: ActivityNotFoundException) { store.error = "Installez et connectez l’application SumUp pour utiliser le Solo Lite." }
    } finally { paymentBusy.value = false }
}
