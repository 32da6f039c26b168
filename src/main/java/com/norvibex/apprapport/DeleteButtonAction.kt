/*
 * Deletes a record through the store's named function and closes the confirmation only when the
 * call succeeds.
 */
package com.norvibex.apprapport

import androidx.compose.runtime.MutableState

internal suspend fun deleteButtonAction(store: TerrainStore, function: String, id: String, collection: String, extra: Map<String, Any>, onDeleted: () -> Unit, confirm: MutableState<Boolean>, busy: MutableState<Boolean>) {
    try {
        // The collection is only sent for the generic "deleteEntity" function.
        store.call(function, mapOf("id" to id) + (if (function == "deleteEntity") mapOf("collection" to collection) else emptyMap()) + extra)
        // This line runs only if the call returns; if it throws, the confirmation stays open, the
        // finally block still clears busy, and the exception propagates.
        confirm.value = false; onDeleted()
    } finally { busy.value = false }
}
