/*
 * Creates a report from the form fields and the fixed site values, passing the string createReport
 * returns to created, or putting the failure message in error.
 */
package com.norvibex.apprapport

import androidx.compose.runtime.MutableState

internal suspend fun newReportCreate(created: (String) -> Unit, store: TerrainStore, model: Map<String, Any?>, workSiteId: String, workListingName: String, operationId: String, siteName: String, name: MutableState<String>, address: MutableState<String>, day: MutableState<String>, clientId: MutableState<String>, selectedPostalCode: MutableState<String>, selectedCity: MutableState<String>, error: MutableState<String>, creating: MutableState<Boolean>) {
    // An exception from created is caught here too. A message-less exception leaves error empty.
    // Creating is cleared in every case but never set true here.
    try { created(store.createReport(model, name.value, address.value, day.value, clientId.value, workSiteId, workListingName, operationId, siteName, selectedPostalCode.value, selectedCity.value)) } catch (e: Exception) { error.value = e.localizedMessage ?: "" } finally { creating.value = false }
}
