/*
 * Fetches the next page of client search results, appends its rows, and saves the returned cursor
 * and more-results flag, with busy set while the request runs.
 */
package com.norvibex.apprapport

import androidx.compose.runtime.MutableState

internal suspend fun clientPickerLoad(store: TerrainStore, busy: MutableState<Boolean>, search: MutableState<String>, cursor: MutableState<String>, rowsState: MutableState<List<Map<String, Any?>>>, hasMore: MutableState<Boolean>) {
    busy.value = true
    try {
        val out = store.call("searchReportClients", mapOf("query" to search.value, "cursor" to cursor.value))
        // Rows are appended, so a new query needs the rows and cursor cleared first.
        rowsState.value = rowsState.value + rows(out, "clients")
        cursor.value = text(out, "cursor")
        hasMore.value = flag(out, "hasMore")
    } finally {
        busy.value = false
    }
}
