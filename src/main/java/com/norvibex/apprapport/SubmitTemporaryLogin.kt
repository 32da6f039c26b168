package com.norvibex.apprapport

import androidx.compose.runtime.MutableState

internal suspend fun submitTemporaryLogin(
    store: TerrainStore,
    name: MutableState<String>,
    code: MutableState<String>
) {
    // Both values are read at call time. An exception from temporaryLogin still propagates after
    // the code is cleared.
    try {
        store.temporaryLogin(name.value, code.value)
    } finally {
        // The code field is cleared whether the login succeeds or fails.
        code.value = ""
    }
}
