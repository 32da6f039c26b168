/*
 * Shows a table of text fields whose contents live in a JSON string holding an array of string
 * arrays, one inner array per row. The table is parsed again from `value` on every recomposition,
 * so nothing changes on screen until the caller passes back the string it got from `changed`.
 * Editing a cell, removing a row and adding a row all build a complete new row list and send it
 * through `update`. `update` either hands the encoded string to `changed` or, if it is too long,
 * only sets the remembered error message.
 */
package com.norvibex.apprapport

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONArray

@Composable
internal fun CollectiveTableField(
    headers: List<String>,
    value: String,
    editable: Boolean,
    changed: (String) -> Unit
) {
    // Any parse failure, including a row that is not an array, shows an empty table. Each row is
    // cut or padded with "" to the column count, so values[column] is always in range.
    val rows = runCatching {
        val source = JSONArray(value.ifBlank { "[]" })
        (0 until source.length()).map { row ->
            val record = source.getJSONArray(row)
            headers.indices.map { column -> record.optString(column, "") }
        }
    }.getOrElse { emptyList() }
    // The message is kept across recompositions and is cleared only by an update that passes the
    // size check.
    val localError = remember { mutableStateOf("") }
    fun update(nextRows: List<List<String>>) {
        // For example, two rows under three headers encode as [["a","b",""],["c","",""]].
        val encoded = JSONArray(nextRows.map { JSONArray(it) }).toString()
        // The limit applies to the whole encoded string, not to single cells. A rejected edit
        // never reaches `changed`, so the table keeps showing the previous value.
        if (encoded.length > 15000) {
            localError.value = "Ce tableau est trop volumineux. Répartissez les lignes entre plusieurs tableaux."
        } else {
            localError.value = ""
            changed(encoded)
        }
    }
    Text(
        "Faites défiler horizontalement pour voir toutes les colonnes.",
        style = MaterialTheme.typography.bodySmall
    )
    // The header row and every data row sit in one horizontally scrolled column, so the fixed 170
    // dp widths keep the columns lined up as they scroll.
    Column(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            headers.forEach { header ->
                Text(
                    header,
                    modifier = Modifier.width(170.dp),
                    style = MaterialTheme.typography.titleSmall
                )
            }
        }
        rows.forEachIndexed { row, values ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                headers.forEachIndexed { column, header ->
                    OutlinedTextField(
                        value = values[column],
                        onValueChange = { updated ->
                            update(rows.mapIndexed { currentRow, currentValues ->
                                if (currentRow == row) {
                                    currentValues.mapIndexed { currentColumn, currentValue ->
                                        if (currentColumn == column) updated.take(500) else currentValue
                                    }
                                } else {
                                    currentValues
                                }
                            })
                        },
                        modifier = Modifier.width(170.dp),
                        readOnly = !editable,
                        label = { Text("$header · ${row + 1}") },
                        maxLines = 6,
                        minLines = 2
                    )
                }
                if (editable) {
                    // Rows after the removed one move up, and their labels, built from row + 1,
                    // renumber on the next recomposition.
                    TextButton(onClick = { update(rows.filterIndexed { currentRow, _ -> currentRow != row }) }) {
                        Text("Retirer ${row + 1}")
                    }
                }
            }
        }
    }
    if (rows.isEmpty()) Text("Aucune ligne renseignée.")
    if (editable) {
        TextButton(
            onClick = { update(rows + listOf(headers.map { "" })) },
            enabled = rows.size < 100
        ) { Text("Ajouter une ligne") }
    }
    if (localError.value.isNotEmpty()) {
        Text(localError.value, color = MaterialTheme.colorScheme.error)
    }
}
