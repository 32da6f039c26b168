package com.norvibex.apprapport

import androidx.compose.runtime.MutableState

internal suspend fun saveVmcRow(store: TerrainStore, folderId: String, sheetId: String, row: Map<String, Any?>, values: MutableState<List<String>>, completed: MutableState<Boolean>, onRefresh: suspend () -> Unit, onDone: () -> Unit, saving: MutableState<Boolean>) {
    // Set before the try, so finally always clears it, even on failure.
    saving.value = true
    try {
        val folderIdValue = folderId
        val sheetIdValue = sheetId
        val rowNumberValue = row.number("number")
        val cellsValue = values.value
        val completedValue = completed.value
        // Row values are read once, just before the call. A throw here skips both callbacks.
        store.call("saveVmcRow", mapOf("folderId" to folderIdValue, "sheetId" to sheetIdValue, "rowNumber" to rowNumberValue, "cells" to cellsValue, "completed" to completedValue))
        // The refresh runs before onDone.
        onRefresh(); onDone()
    } finally { saving.value = false }
}
