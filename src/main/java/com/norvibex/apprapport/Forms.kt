/*
 * Provides reusable dialog composables for deleting and editing records. DeleteButton asks for
 * confirmation before sending a delete request through TerrainStore.call. EditForm collects field
 * values into a map and hands it to a suspend save callback. Both keep a busy flag that disables
 * their buttons while the request runs, so a second tap can't start a duplicate request. EditForm
 * runs its save through launchSafely, which turns a thrown exception into an error message shown
 * in the dialog while letting coroutine cancellation propagate.
 */
package com.norvibex.apprapport

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.mapSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun DeleteButton(
    store: TerrainStore,
    collection: String,
    id: String,
    function: String = "deleteEntity",
    extra: Map<String, Any> = emptyMap(),
    onDeleted: () -> Unit = {},
) {
    // confirm decides whether the dialog is shown. busy is true from the confirm tap until the
    // call finishes, and meanwhile it blocks both dismissal and the buttons.
    var confirm by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }

    // The button is also disabled whenever store.demo is true, so no delete can be started then.
    TextButton(
        onClick = { confirm = true },
        enabled = !busy && !store.demo,
    ) { Text("Supprimer") }

    // Returning early keeps the dialog out of the composition until the user taps Supprimer.
    if (!confirm) return
    AlertDialog(
        onDismissRequest = { if (!busy) confirm = false },
        confirmButton = {
            TextButton(
                onClick = {
                    busy = true
                    store.launch {
                        try {
                            // Only the generic delete function needs the collection name.
                            val sendsCollection = function == "deleteEntity"
                            // Arguments are merged left to right, so a key in extra overrides id
                            // or collection. For example, function "deleteEntity" with id "7"
                            // sends id 7 plus the collection, while any other function sends only
                            // id plus extra.
                            store.call(
                                function,
                                mapOf("id" to id) +
                                    (if (sendsCollection) mapOf("collection" to collection) else emptyMap()) +
                                    extra,
                            )
                            // These lines are reached only if call returns normally. If it throws,
                            // confirm stays true and the dialog stays open, while the finally
                            // block still clears busy so the user can retry or cancel.
                            confirm = false
                            onDeleted()
                        } finally {
                            busy = false
                        }
                    }
                },
                enabled = !busy,
            ) { Text(if (busy) "Suppression…" else "Supprimer") }
        },
        dismissButton = {
            TextButton(onClick = { confirm = false }, enabled = !busy) { Text("Annuler") }
        },
        title = { Text("Supprimer ?") },
        text = { Text("Cette action est irréversible.") },
    )
}

@Composable
fun EditForm(
    title: String,
    fields: List<FormField>,
    onClose: () -> Unit,
    saveLabel: String = "Enregistrer",
    externalBusy: Boolean = false,
    extra: @Composable () -> Unit = {},
    save: suspend (Map<String, String>) -> Unit,
) {
    // rememberSaveable with a map saver lets typed values survive recreation. The initial map is
    // built from each field's default only on the first composition, so a later change to fields
    // does not reset the entries already there.
    val values = rememberSaveable(
        saver = mapSaver<SnapshotStateMap<String, String>>(
            save = { it.toMap() },
            restore = { saved ->
                mutableStateMapOf<String, String>().apply { saved.forEach { (key, value) -> put(key, value as String) } }
            },
        )
    ) { mutableStateMapOf<String, String>().apply { fields.forEach { put(it.key, it.default) } } }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // cancel ignores outside taps and back presses while either this dialog or the caller reports
    // busy.
    val cancel = { if (!busy && !externalBusy) onClose() }
    // Saving needs every required field to hold non-blank text, and a key missing from the map
    // counts as empty.
    val canSave = !busy && !externalBusy &&
        fields.all { !it.required || values[it.key].orEmpty().isNotBlank() }
    AlertDialog(
        onDismissRequest = cancel,
        confirmButton = {
            TextButton(
                onClick = {
                    busy = true
                    error = ""
                    scope.launchSafely(fail = { problem ->
                        error = problem
                        busy = false
                    }) {
                        // A plain copy of the current values is passed. The dialog closes only
                        // after save returns; a thrown exception goes to fail instead, which shows
                        // the message and re-enables the form.
                        save(values.toMap())
                        busy = false
                        onClose()
                    }
                },
                enabled = canSave,
            ) { Text(if (busy) "Enregistrement…" else saveLabel) }
        },
        dismissButton = { TextButton(onClick = onClose, enabled = !busy && !externalBusy) { Text("Annuler") } },
        title = { Text(title) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                fields.forEach { field ->
                    val value = values[field.key].orEmpty()
                    // The date flag wins over options, and a field with neither becomes a text
                    // field, limited to 3 lines when multiline.
                    when {
                        field.date -> DateField(field.label, value) { values[field.key] = it }
                        field.options.isNotEmpty() -> SelectField(field.label, value, field.options) { values[field.key] = it }
                        else -> OutlinedTextField(
                            value = value,
                            onValueChange = { values[field.key] = it },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy && !externalBusy,
                            label = { Text(field.label + if (field.required) " *" else "") },
                            singleLine = !field.multiline,
                            maxLines = if (field.multiline) 3 else 1,
                        )
                    }
                }
                // Caller-supplied content goes after the fields, followed by the last save error,
                // if there is one.
                extra()
                if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
            }
        },
    )
}

// Runs the action, reporting any failure other than cancellation through fail.
fun CoroutineScope.launchSafely(
    fail: (String) -> Unit,
    action: suspend () -> Unit,
): Job = launch(coroutineContext) {
    // Cancellation is rethrown so the job still ends as cancelled rather than shown as an error.
    // Any other exception becomes its localized message, or "Action impossible." when that message
    // is null.
    try {
        action()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        fail(e.localizedMessage ?: "Action impossible.")
    }
}

/**
 * Builds pairs whose two parts are the same string; for example, choices("Oui", "Non") gives
 * ("Oui","Oui") and ("Non","Non").
 */
fun choices(vararg values: String): List<Pair<String, String>> = values.map { it to it }
