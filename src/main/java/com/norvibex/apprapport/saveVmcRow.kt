/*
 * Sends a row's cell values and completed flag to the saveVmcRow call, then refreshes and calls
 * onDone, with saving held true until the end.
 */
package com.norvibex.apprapport

import androidx.compose.runtime.MutableState

internal suspend fun saveVmcRow(store: TerrainStore, folderId: String, sheetId: String, row: Map<String, Any?>, values: MutableState<List<String>>, completed: MutableState<Boolean>, onRefresh: suspend () -> Unit, onDone: () -> Unit, saving: MutableState<Boolean>) {
    saving.value = true
    try {
        store.call("saveVmcRow", mapOf("folderId" to folderId, "sheetId" to sheetId, "rowNumber" to row.number("number"), "cells" to values.value, "completed" to completed.value))
        // onDone runs only after the save and the refresh both succeed; a failure skips it and the
        // exception propagates.
        onRefresh(); onDone()
    } finally { saving.value = false }
}
