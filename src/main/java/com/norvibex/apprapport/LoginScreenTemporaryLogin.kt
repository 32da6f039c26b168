/*
 * Runs temporaryLogin with the current name and code values and returns its result.
 */
package com.norvibex.apprapport

import androidx.compose.runtime.MutableState

internal suspend fun loginScreenTemporaryLogin(store: TerrainStore, name: MutableState<String>, code: MutableState<String>) = try {
    store.temporaryLogin(name.value, code.value)
} finally {
    // Runs even if login throws, so the code never stays filled.
    code.value = ""
}
