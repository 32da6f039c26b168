/*
 * Saves a copy of the current form values, then clears busy and closes the form.
 */
package com.norvibex.apprapport

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal suspend fun editFormSaveAction(save: suspend (Map<String, String>) -> Unit, values: SnapshotStateMap<String, String>, onClose: () -> Unit, busy: MutableState<Boolean>) {
    // If save throws, busy is not cleared and the form is not closed.
    save(values.toMap()); busy.value = false; onClose()
}
