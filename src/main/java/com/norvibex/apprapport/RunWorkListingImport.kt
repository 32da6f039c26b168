/*
 * Submits a work listing import to the store, setting busy around the call and writing any failure
 * message to error.
 */
package com.norvibex.apprapport

import androidx.compose.runtime.MutableState

private suspend fun runWorkListingImport(
    store: TerrainStore,
    close: () -> Unit,
    busy: MutableState<Boolean>,
    file: MutableState<Map<String, Any>>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    client: MutableState<Map<String, Any>?>,
    operationId: MutableState<String>,
    error: MutableState<String>,
) {
    busy.value = true
    try {
        // Map plus lets these four entries replace any keys of the same name in the file map.
        val arguments = file.value + mapOf(
            "startDate" to startDate.value,
            "endDate" to endDate.value,
            "clientId" to text(client.value, "id"),
            "importId" to operationId.value,
        )

        store.call("importWorkListing", arguments)
        // close runs only when the call returns without throwing.
        close()
    } catch (e: Exception) {
        error.value = e.localizedMessage.orEmpty()
    } finally {
        busy.value = false
    }
}
