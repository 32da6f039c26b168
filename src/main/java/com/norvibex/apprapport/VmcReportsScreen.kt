/*
 * Lists VMC cleaning report folders from Firestore, opens one folder's sheets as searchable cards,
 * and lets the user edit one row or add remarks and photos to it. VmcReportsScreen holds all
 * selection state, and a LaunchedEffect keyed on the selected folder id loads either the folder
 * list or that folder's sheets, remarks and row edits. Sheet rows pass through vmcDisplay, which
 * tags each row and attaches the headers and section in force at that point. Work rows open
 * VmcRowScreen, which writes one vmcRowEdits document per folder, sheet and row, then runs refresh
 * before closing.
 */
package com.norvibex.apprapport

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

// Classifies each sheet row as header, section, work, total or intro, carrying the current headers and section forward.
private fun vmcDisplay(rows: List<Map<String, Any?>>): List<VmcDisplay> {
  // Both vars are reassigned inside map, so each row sees the headers and section set by earlier
  // rows, and the result depends on row order.
  var headers = emptyList<String>()
  var section = ""
  return rows.map { row ->
    val cells = (row["cells"] as? List<*>)?.map { it?.toString() ?: "" } ?: emptyList()
    val first = cells.firstOrNull()?.trim() ?: ""
    // Matches a leading floor label such as "1er étage", "3ème étage" or "rdc", ignoring case.
    val floor = Regex("^(\\d+\\s*(er|e|eme|ème)?\\s*étage|rdc\\b)", RegexOption.IGNORE_CASE)
    val second = cells.getOrNull(1)
    val kind = when {
      // A header row starts with one of these labels and has at least one other non-blank cell.
      listOf("Pièces", "Lieux", "Caissons avec courroies", "Caisson Restauration").any { first.equals(it, ignoreCase = true) } && cells.drop(1).any { it.isNotBlank() } -> {
        val previous = headers
        // Blank cells in a repeated "Pièces" header take the previous header at that index:
        // previous ["Pièces","Bouches","Débit"] and new ["Pièces","","Remarques"] give
        // ["Pièces","Bouches","Remarques"].
        headers = cells.mapIndexed { index, value ->
          if (value.isBlank() && first.equals("Pièces", ignoreCase = true) && previous.firstOrNull().equals("Pièces", ignoreCase = true)) previous.getOrNull(index) ?: "" else value
        }
        "header"
      }
      // A floor row whose second cell starts with "nb bouche(s)" is both a section title and a
      // header: column 0 becomes "Pièces", and blank cells take the previous headers, whatever
      // header came before.
      floor.containsMatchIn(first) && Regex("^nb\\s*bouches?", RegexOption.IGNORE_CASE).containsMatchIn(second ?: "") -> {
        val previous = headers
        headers = (listOf("Pièces") + cells.drop(1)).mapIndexed { index, value -> if (value.isBlank()) previous.getOrNull(index) ?: "" else value }
        section = first
        "section"
      }
      // Unit rows, and floor rows whose second cell is blank or starts with nb bouches or débit,
      // change only the section; headers stay as they were.
      Regex("^unit[eé]\\s*\\d", RegexOption.IGNORE_CASE).containsMatchIn(first) ||
        (floor.containsMatchIn(first) && (second.isNullOrBlank() || Regex("^(nb\\s*bouches?|d[eé]bit)", RegexOption.IGNORE_CASE).containsMatchIn(second))) -> {
        section = first
        "section"
      }
      // Checked before the work case, so a "Total…" row with values is never shown as a work card.
      first.startsWith("total", ignoreCase = true) -> "total"
      // Rows before the first header, and rows whose other cells are all blank or "/", fall
      // through to intro.
      headers.isNotEmpty() && first.isNotBlank() && cells.drop(1).any { it.isNotBlank() && it != "/" } -> "work"
      else -> "intro"
    }
    // headers is replaced, never mutated, so each item keeps the header list that was current at
    // its own row.
    VmcDisplay(row, kind, section, headers)
  }
}

/**
 * Switches between the folder list, one folder's sheet view and the row editor, based on
 * selectedFolder and selectedRow.
 */
@Composable
fun VmcReportsScreen(store: TerrainStore, close: () -> Unit) {
  val db = remember { FirebaseFirestore.getInstance() }
  val folders = remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
  val selectedFolder = remember { mutableStateOf<Map<String, Any?>?>(null) }
  val sheets = remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
  // Holds a sheet id as text; opening a folder resets it to "1".
  val sheetId = remember { mutableStateOf("1") }
  val remarks = remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
  val rowEdits = remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
  val selectedRow = remember { mutableStateOf<Map<String, Any?>?>(null) }
  val selectedHeaders = remember { mutableStateOf<List<String>>(emptyList()) }
  val selectedSection = remember { mutableStateOf("") }
  val query = remember { mutableStateOf("") }
  val message = remember { mutableStateOf("") }

  // Keyed on the folder id, so choosing a folder or clearing it back to null reloads data; a null
  // key loads the folder list.
  LaunchedEffect(selectedFolder.value?.text("id")) {
    message.value = ""
    try {
      if (selectedFolder.value == null) {
        val snapshot = db.collection("vmcFolders").get().await()
        // Each map is the document data plus its Firestore id under "id"; the id wins over any
        // "id" field in the data. Folders are sorted by title.
        folders.value = snapshot.documents.map { (it.data ?: emptyMap()) + ("id" to it.id) }.sortedBy { it.text("title") }
      } else {
        val sheetSnapshot = db.collection("vmcFolders").document(selectedFolder.value!!.text("id")).collection("sheets").get().await()
        // Sheets are sorted by numeric id, and ids that are not numbers sort as 0.
        sheets.value = sheetSnapshot.documents.map { (it.data ?: emptyMap()) + ("id" to it.id) }.sortedBy { it.text("id").toIntOrNull() ?: 0 }
        // Remarks and edits are fetched for the whole folder, then filtered by sheet and row in
        // memory.
        val remarkSnapshot = db.collection("vmcRemarks").whereEqualTo("folderId", selectedFolder.value!!.text("id")).get().await()
        remarks.value = remarkSnapshot.documents.map { (it.data ?: emptyMap()) + ("id" to it.id) }
        val editSnapshot = db.collection("vmcRowEdits").whereEqualTo("folderId", selectedFolder.value!!.text("id")).get().await()
        rowEdits.value = editSnapshot.documents.map { (it.data ?: emptyMap()) + ("id" to it.id) }
      }
    } catch (error: Exception) {
      // The queries run one after another, so a failure skips the ones after it. With no localized
      // message the text is empty and nothing is shown.
      message.value = error.localizedMessage ?: ""
    }
  }

  // Null when no sheet has the selected id, which leaves the list without rows.
  val activeSheet = sheets.value.firstOrNull { it.text("id") == sheetId.value }
  val row = selectedRow.value
  val folder = selectedFolder.value
  // The row editor takes the whole screen while both a row and a folder are selected.
  if (row != null && folder != null) {
    val rowNumber = row.number("number")
    // Finds the saved edit and the remarks for this sheet and row number.
    val edit = rowEdits.value.firstOrNull { it.text("sheetId") == sheetId.value && it.number("rowNumber") == rowNumber }
    val linked = remarks.value.filter { it.text("sheetId") == sheetId.value && it.number("rowNumber") == rowNumber }
    // refresh reloads remarks and edits but not the sheets, because only those change when a row
    // is saved or a remark is added.
    VmcRowScreen(store, folder.text("id"), sheetId.value, row, selectedHeaders.value, selectedSection.value, edit, linked,
      close = { selectedRow.value = null },
      refresh = {
        val snapshot = db.collection("vmcRemarks").whereEqualTo("folderId", selectedFolder.value!!.text("id")).get().await()
        remarks.value = snapshot.documents.map { (it.data ?: emptyMap()) + ("id" to it.id) }
        val editSnapshot = db.collection("vmcRowEdits").whereEqualTo("folderId", selectedFolder.value!!.text("id")).get().await()
        rowEdits.value = editSnapshot.documents.map { (it.data ?: emptyMap()) + ("id" to it.id) }
      }
    )
  } else {
    PageColumn {
      Action(if (folder == null) "Retour aux rapports" else "← Tous les rapports VMC") {
        // Clearing the folder changes the effect key and reloads the folder list; the sheets and
        // search are reset so they do not carry over.
        if (folder == null) close() else { selectedFolder.value = null; sheets.value = emptyList(); query.value = "" }
      }
      Text(folder?.text("title") ?: "Rapports de nettoyage VMC", style = MaterialTheme.typography.headlineMedium)
      if (folder == null) {
        // Also shows while loading or after a failed load, since the list is empty then.
        if (folders.value.isEmpty()) EmptyState("Aucun rapport VMC importé depuis le web.")
        folders.value.forEach { folder ->
          TerrainCard {
            Text(folder.text("title"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Text(folder.text("fileName"))
            // Resets the sheet so a sheet choice from another folder does not carry over.
            Action("Ouvrir le dossier") { selectedFolder.value = folder; sheetId.value = "1" }
          }
        }
      } else {
        val context = LocalContext.current
        Action("Ouvrir l’Excel d’origine") { store.launch { openVmcReportFile(context, selectedFolder) } }
        val options = sheets.value.map { it.text("id") to it.text("name") }
        SelectField("Feuille", sheetId.value, options) { sheetId.value = it }
        OutlinedTextField(query.value, { query.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Rechercher") })
        // vmcDisplay runs again on every recomposition, for example on each keystroke in the
        // search field.
        val sheetRows = activeSheet?.rows("rows").orEmpty()
        vmcDisplay(sheetRows).forEach { item ->
          val edit = rowEdits.value.firstOrNull { it.text("sheetId") == sheetId.value && it.number("rowNumber") == item.row.number("number") }
          // Saved edit cells take priority over the original sheet cells.
          val cells = ((edit?.get("cells") as? List<*>) ?: (item.row["cells"] as? List<*>))?.map { it?.toString() ?: "" } ?: emptyList()
          when (item.kind) {
            "work" -> {
              val searchable = cells.joinToString(" ")
              // The search covers every cell of work rows only. Intro, total and section rows
              // always show, and header rows have no branch, so they render nothing.
              if (query.value.isBlank() || searchable.contains(query.value, ignoreCase = true)) TerrainCard {
                Text(cells.getOrElse(0) { "" }, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(if (edit?.get("completed") == true) "✓ Terminé" else "À faire", style = MaterialTheme.typography.labelMedium)
                // Columns are read by position: 1 bouches, 2 remarks, 3 débit, 4 caisson. "/"
                // counts as empty for columns 2 and 3 but not for 4.
                if (cells.size > 1) Text("Bouches : ${cells[1]}")
                if (cells.size > 2 && cells[2].isNotBlank() && cells[2] != "/") Text("Remarques : ${cells[2]}", maxLines = 2)
                if (cells.size > 3 && cells[3].isNotBlank() && cells[3] != "/") Text("Débit : ${cells[3]}")
                if (cells.size > 4 && cells[4].isNotBlank()) Text("Caisson : ${cells[4]}", maxLines = 2)
                // Passes the original row; VmcRowScreen takes the saved edit and remarks again
                // from the lists above.
                Action("Modifier · remarques · photos") { selectedRow.value = item.row; selectedHeaders.value = item.headers; selectedSection.value = item.section }
              }
            }
            "intro" -> Text(cells.filter { it.isNotBlank() }.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
            "total" -> Text(cells.filter { it.isNotBlank() }.joinToString(" · "), fontWeight = FontWeight.Bold)
            "section" -> TerrainCard { Text(item.section, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium) }
          }
        }
        // Images listed on the folder document, filtered to the current sheet.
        val images = folder.rows("images").filter { it.text("sheetId") == sheetId.value }
        if (images.isNotEmpty()) TerrainCard {
          Text("Photos du fichier d’origine", style = MaterialTheme.typography.titleMedium)
          EquipmentPhotos(images.map { it.text("path") })
        }
      }
      if (message.value.isNotBlank()) Text(message.value, color = MaterialTheme.colorScheme.error)
    }
  }
}

/**
 * Edit form for one sheet row: it changes cells and the completed flag, and adds team remarks with
 * photos.
 */
@Composable
private fun VmcRowScreen(
  store: TerrainStore,
  folderId: String,
  sheetId: String,
  row: Map<String, Any?>,
  headers: List<String>,
  section: String,
  edit: Map<String, Any?>?,
  remarks: List<Map<String, Any?>>,
  close: () -> Unit,
  refresh: suspend () -> Unit
) {
  val context = LocalContext.current
  val rowNumber = row.number("number")
  // Drafts are keyed by row number, so they reset when another row opens.
  val note = remember(rowNumber) { mutableStateOf("") }
  val photos = remember(rowNumber) { mutableStateOf<List<Bitmap>>(emptyList()) }
  // Not keyed, and shared by both save buttons so only one save runs at a time.
  val saving = remember { mutableStateOf(false) }
  // Starts from the saved edit cells, or else from the original row. After that it holds local
  // changes and does not follow later changes to edit for the same row.
  val cells = remember(rowNumber) { mutableStateOf<List<String>>(((edit?.get("cells") as? List<*>) ?: (row["cells"] as? List<*>))?.map { it?.toString() ?: "" } ?: emptyList()) }
  val completed = remember(rowNumber) { mutableStateOf(edit?.get("completed") == true) }
  // A cancelled capture returns null. Captures are ignored once 5 photos are queued.
  val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
    if (bitmap != null && photos.value.size < 5) photos.value = photos.value + bitmap
  }
  val pickPictures = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
    store.launch { loadVmcRowImages(uris, photos, context) }
  }
  PageColumn {
    Action("← Feuille VMC") { close() }
    Text(cells.value.firstOrNull().orEmpty(), style = MaterialTheme.typography.headlineMedium)
    Text(section, style = MaterialTheme.typography.bodySmall)
    // Only columns with a non-blank header get a field; the other cells are saved unchanged. Each
    // change copies the list and keeps at most 2000 characters.
    cells.value.forEachIndexed { index, value ->
      if (headers.getOrNull(index).orEmpty().isNotBlank()) {
        OutlinedTextField(value, { nextValue -> cells.value = cells.value.toMutableList().also { it[index] = nextValue.take(2000) } }, label = { Text(headers[index]) }, modifier = Modifier.fillMaxWidth())
      }
    }
    Row {
      Checkbox(completed.value, { completed.value = it })
      Text("Travail terminé")
    }
    // Enabled only when online and no save is running.
    Action(if (saving.value) "Enregistrement…" else "Enregistrer la ligne", !saving.value && store.online) {
      store.launch {
        saving.value = true
        try {
          // The id is folderId-sheetId-rowNumber, so saving the same row again overwrites one
          // document; set replaces all its fields.
          val ref = FirebaseFirestore.getInstance().collection("vmcRowEdits").document("$folderId-$sheetId-${row.number("number")}")
          ref.set(mapOf("folderId" to folderId, "sheetId" to sheetId, "rowNumber" to row.number("number"), "cells" to cells.value, "completed" to completed.value)).await()
          // If set or refresh throws, close is skipped, finally still clears saving, and the error
          // goes on to store.launch.
          refresh(); close()
        } finally { saving.value = false }
      }
    }
    Text("Remarques de l’équipe", style = MaterialTheme.typography.titleLarge)
    // createdAt is sorted as text, so the order follows string comparison.
    remarks.sortedBy { it.text("createdAt") }.forEach { remark ->
      TerrainCard { Text(remark.text("authorName"), fontWeight = FontWeight.Bold); Text(remark.text("createdAt")); Text(remark.text("text")); EquipmentPhotos((remark["photos"] as? List<*>)?.map { it.toString() } ?: emptyList()) }
    }
    // The remark draft is capped at 3000 characters.
    OutlinedTextField(note.value, { note.value = it.take(3000) }, label = { Text("Ajouter une remarque") }, modifier = Modifier.fillMaxWidth(), minLines = 3)
    ActionGroup {
      // Both sources are disabled once 5 photos are queued.
      OutlinedButton({ takePicture.launch(null) }, enabled = photos.value.size < 5) { Row { PhotoCamera(modifier = Modifier.padding(end = 8.dp)); Text("Caméra") } }
      OutlinedButton({ pickPictures.launch("image/*") }, enabled = photos.value.size < 5) { Row { PhotoLibrary(modifier = Modifier.padding(end = 8.dp)); Text("Galerie") } }
    }
    if (photos.value.isNotEmpty()) Text("${photos.value.size} photo(s) à ajouter")
    // Needs a note or at least one photo, a connection, and no save in progress.
    Action(if (saving.value) "Enregistrement…" else "Ajouter la remarque", !saving.value && store.online && (note.value.isNotBlank() || photos.value.isNotEmpty())) {
      store.launch {
        // saving is also passed to saveVmcRemark, and finally clears it even when the call throws.
        saving.value = true
        // saveVmcRemark clears the draft only after the call returns without throwing.
        try { saveVmcRemark(store, folderId, sheetId, row, note, photos, refresh, saving) } finally { saving.value = false }
      }
    }
  }
}
