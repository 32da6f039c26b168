/*
 * Acknowledges one received colleague note, recording it in the store unless in demo mode, then
 * removes every entry with the same id from pops.
 */
package com.norvibex.apprapport

import androidx.compose.runtime.MutableState

internal suspend fun acknowledgeColleaguePop(
    store: TerrainStore,
    pop: Map<String, Any?>,
    busy: MutableState<Boolean>,
    pops: MutableState<List<Map<String, Any?>>>,
    status: MutableState<String>
) {
    busy.value = true
    try {
        // In demo mode the acknowledgement stays local.
        if (!store.demo) {
            store.call("acknowledgeColleaguePop", mapOf("id" to pop.text("id")))
        }
        // This runs only after the call succeeds, so a failed acknowledgement leaves the list
        // unchanged.
        pops.value = pops.value.filter { it.text("id") != pop.text("id") }
        status.value = ""
    } catch (error: Exception) {
        status.value = error.localizedMessage.orEmpty()
    } finally {
        busy.value = false
    }
}
