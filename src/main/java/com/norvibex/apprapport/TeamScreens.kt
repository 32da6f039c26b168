/*
 * Compose screens built on a shared TerrainStore, covering material requests, truck equipment and
 * the personnel pages (directory, leaves, hours), plus a standalone day-entry form. Each screen
 * reads rows from store.data or from store.call results, filters and sorts them locally, and
 * renders them as cards. Edits go through EditForm, whose save lambda checks its input with
 * require and then calls store.call or store.queue, or, in demo mode, writes store.data directly.
 * Local state flags such as showForm, editing, leaveDetail and assignment decide which dialog is
 * open, and clearing them closes it.
 */
package com.norvibex.apprapport

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import java.time.DayOfWeek
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.isActive

/**
 * Each pair maps a stored value to the label shown to the user. The equipment form and the
 * equipment cards both use these pairs, so a stored condition not listed here displays as an empty
 * label.
 */
val equipmentCategories = listOf("outillage" to "Outillage", "securite" to "Sécurité", "consommables" to "Consommables", "nettoyage" to "Nettoyage", "autre" to "Autre")
val equipmentConditions = listOf("good" to "Bon état", "check" to "À vérifier", "replace" to "À remplacer")
/**
 * These names match the categories that the hours page leaves out of the weekly total (Vacances,
 * Arrêt maladie, Absence).
 */
val workCategories = choices("Travail", "Déplacement", "Vacances", "Arrêt maladie", "Absence", "Formation", "Autre")

@Composable
fun MaterialScreen(store: TerrainStore) {
    // showForm and filter use rememberSaveable, so the open form and the chosen status survive
    // configuration changes.
    var showForm by rememberSaveable { mutableStateOf(false) }
    var filter by rememberSaveable { mutableStateOf("") }
    PageColumn {
        Action("Nouvelle demande", onClick = { showForm = true })
        // The empty key stands for "Tous". Each other status shows its label(...) text but filters
        // on its raw value.
        SelectField("Statut", filter, listOf("" to "Tous") + listOf("envoyee", "en_attente", "validee", "refusee", "commandee", "disponible", "remise").map { it to label(it) }) { filter = it }
        // An empty filter keeps every row. Rows are sorted by their createdAt string, newest
        // first, which assumes those strings sort in time order.
        val rows = store.data["materialRequests"].orEmpty().filter { filter.isEmpty() || text(it, "status") == filter }.sortedByDescending { text(it, "createdAt") }
        if (rows.isEmpty()) EmptyState("Vos demandes de matériel apparaîtront ici.")
        rows.forEach { demand ->
            TerrainCard {
                Text(label(text(demand, "status")), color = Ink, fontWeight = FontWeight.Bold)
                Text(text(demand, "item"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Text("${number(demand, "quantity")} · ${text(demand, "category")} · ${text(demand, "priority")}")
                if (text(demand, "comment").isNotBlank()) Text(text(demand, "comment"))
                if (text(demand, "adminComment").isNotBlank()) Text("Réponse de l’équipe : ${text(demand, "adminComment")}")
                // Admins can delete any request. Other users can delete a request only while it is
                // still envoyee or en_attente.
                if (store.session!!.admin || text(demand, "status") in listOf("envoyee", "en_attente")) DeleteButton(store, "materialRequests", text(demand, "id"))
            }
        }
    }
    if (showForm) {
        // This id is created once per opening of the form, because the block leaves composition
        // when showForm becomes false. It serves as the photo upload key, as operationId in the
        // payload, and as the row id in demo mode.
        val operationId = rememberSaveable { UUID.randomUUID().toString() }
        var photo by rememberSaveable { mutableStateOf(emptyList<String>()) }
        EditForm(
            "Demande de matériel",
            listOf(
                FormField("item", "Matériel souhaité", required = true),
                FormField("category", "Catégorie", "Outillage", choices("Outillage", "Consommables", "Sécurité", "Pièces", "Autre")),
                FormField("quantity", "Quantité", "1", required = true),
                FormField("priority", "Priorité", "normale", listOf("normale" to "Normale", "urgente" to "Urgente")),
                FormField("comment", "Précisions", multiline = true)
            ),
            onClose = { showForm = false },
            saveLabel = "Envoyer la demande",
            extra = {
                // Une seule photo par demande : on garde la première envoyée.
                ReportMedia(store, operationId, "photo", photo, photo.isEmpty(), store::attachMaterialImage) { photo = it.take(1) }
            }
        ) { values ->
            val quantity = values["quantity"]?.toIntOrNull()
            // A blank or non-numeric quantity gives null, and null is never in the range, so it
            // fails the same way as 0 or 10 001.
            require(quantity in 1..10_000) { "La quantité doit être comprise entre 1 et 10 000." }
            // Keys on the right side of + replace the form values, so quantity becomes an Int.
            // photoPath is an empty string when no photo was attached.
            val payload = values + mapOf("quantity" to quantity, "operationId" to operationId, "photoPath" to photo.firstOrNull().orEmpty())
            // In demo mode the new request is placed first in the local list with status envoyee.
            // Otherwise the payload is handed to store.queue under createMaterialRequest.
            if (store.demo) store.data["materialRequests"] = listOf(payload + mapOf("id" to operationId, "status" to "envoyee")) + store.data["materialRequests"].orEmpty()
            else store.queue("createMaterialRequest", payload)
        }
    }
}

@Composable
fun EquipmentScreen(store: TerrainStore) {
    // vehicles, items and editing use plain remember, so after a configuration change they are
    // reloaded. Only selected and search are saved.
    var vehicles by remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    var items by remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    var selected by rememberSaveable { mutableStateOf("") }
    var search by rememberSaveable { mutableStateOf("") }
    var editing by remember { mutableStateOf<Map<String, Any?>?>(null) }
    // Incrementing refresh restarts the loading effect without changing the truck. The Actualiser
    // button, a delete and a save all use it.
    var refresh by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    // The effect restarts whenever selected or refresh changes. A restart cancels any load still
    // running.
    LaunchedEffect(selected, refresh) {
        busy = true
        try {
            if (store.demo) {
                vehicles = DemoData.vehicles
                items = DemoData.equipment
                // With no truck chosen yet, the first vehicle is selected. That changes the effect
                // key, so the effect runs again with the new truck.
                if (selected.isEmpty()) selected = text(vehicles[0], "id")
            } else {
                // An empty selection sends no vehicleId. The result is then used mainly to fill
                // the truck list, and the first truck is selected from it.
                val result = store.call("listVehicleEquipment", if (selected.isEmpty()) emptyMap() else mapOf("vehicleId" to selected))
                vehicles = rows(result, "vehicles")
                items = rows(result, "items")
                if (selected.isEmpty() && vehicles.isNotEmpty()) selected = text(vehicles[0], "id")
            }
        } catch (e: CancellationException) {
            // A truck change cancels this load: not a failure, and busy belongs to the new load.
            throw e
        } catch (e: Exception) {
            // A failed load leaves the previous vehicles and items in place and reports its
            // message through store.error.
            store.error = e.localizedMessage ?: ""
        } finally {
            // When the load was cancelled, isActive is false, so busy stays as the new load set it
            // and the progress bar does not stop too early.
            if (isActive) busy = false
        }
    }
    PageColumn {
        if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        // Each option pairs the vehicle id with a "name · plate" label.
        SelectField("Camion", selected, vehicles.map { text(it, "id") to "${text(it, "name")} · ${text(it, "plate")}" }) {
            selected = it
            // Clearing items stops the previous truck's equipment from showing while the new
            // truck's list loads.
            items = emptyList()
        }
        // The hint depends on role: admin, then technicien, then everyone else.
        val message = if (store.session!!.admin) "Vous pouvez ajouter, modifier et supprimer le matériel." else if (store.session!!.role == "technicien") "Vous pouvez consulter et ajouter du matériel. Les corrections sont réservées aux admins." else "Consultez le matériel disponible dans chaque camion."
        Text(message)
        OutlinedTextField(search, { search = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Rechercher") })
        ActionGroup {
            // A new item gets a client-side id and version 0. The form's title and the save call
            // both read that version. The button stays disabled until a truck is selected.
            if (store.session!!.role in listOf("admin", "technicien")) Action("Ajouter du matériel", onClick = { editing = mapOf("id" to UUID.randomUUID().toString(), "version" to 0) }, enabled = selected.isNotEmpty())
            TextButton(onClick = { refresh++ }, enabled = !busy) { Text("Actualiser") }
        }
        // searchKey normalizes both the name + reference text and the query before the substring
        // match. An empty query matches every item.
        val filteredItems = items.filter { searchKey(text(it, "name") + " " + text(it, "reference")).contains(searchKey(search)) }
        // The empty state is hidden during a load so it does not flash before results arrive.
        if (filteredItems.isEmpty() && !busy) EmptyState("Aucun matériel pour ce camion.")
        filteredItems.forEach { item ->
            TerrainCard {
                Text(text(item, "name"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Text("Quantité : ${number(item, "quantity")} · ${equipmentConditions.firstOrNull { it.first == text(item, "condition") }?.second.orEmpty()}")
                if (text(item, "reference").isNotBlank()) Text("Réf. ${text(item, "reference")}")
                if (text(item, "location").isNotBlank()) Text("Rangement : ${text(item, "location")}")
                if (text(item, "notes").isNotBlank()) Text(text(item, "notes"))
                // A missing or non-list photos value shows no photos.
                EquipmentPhotos((item["photos"] as? List<*>)?.map { it.toString() }.orEmpty())
                if (store.session!!.admin) ActionGroup {
                    TextButton(onClick = { editing = item }) { Text("Modifier") }
                    // The item's version is sent with the delete. refresh++ reloads the list once
                    // the delete completes.
                    DeleteButton(store, "vehicleEquipment", text(item, "id"), "deleteVehicleEquipment", mapOf("version" to number(item, "version"))) { refresh++ }
                }
            }
        }
    }
    // editing holds either an existing item or the new-item map from the Ajouter button, and
    // setting it to null closes the form.
    editing?.let { item ->
        var photos by rememberSaveable(text(item, "id")) { mutableStateOf((item["photos"] as? List<*>)?.map { it.toString() }.orEmpty()) }
        // uploading is passed as externalBusy, so EditForm is held busy while a photo transfer
        // runs.
        var uploading by remember { mutableStateOf(false) }
        // Version 0 marks an item that has not been saved yet, so the title reads "Ajouter".
        EditForm(if (number(item, "version") == 0) "Ajouter du matériel" else "Modifier le matériel", listOf(
            FormField("name", "Nom", text(item, "name"), required = true),
            FormField("reference", "Référence", text(item, "reference")),
            FormField("quantity", "Quantité", text(item, "quantity", "1"), required = true),
            FormField("category", "Catégorie", text(item, "category", "outillage"), equipmentCategories),
            FormField("condition", "État", text(item, "condition", "good"), equipmentConditions),
            FormField("location", "Emplacement", text(item, "location")),
            FormField("notes", "Notes", text(item, "notes"), multiline = true)
        ), { editing = null }, externalBusy = uploading, extra = {
            Text("Photos du matériel", style = MaterialTheme.typography.titleMedium)
            Text("Jusqu’à 5 photos pour identifier l’outil et son rangement.")
            // Pas de suppression de photo pendant un envoi en cours.
            EquipmentPhotos(photos, if (uploading) null else fun(path: String) { photos = photos - path })
            ReportMedia(store, text(item, "id"), "photo", emptyList(), photos.size < 5, { bytes -> store.uploadEquipmentPhoto(text(item, "id"), bytes) }, { uploading = it }) { photos = photos + it }
        }) { values ->
            val quantity = values["quantity"]?.toIntOrNull()
            // A null or out-of-range quantity fails here, before anything is sent.
            require(quantity in 1..10_000) { "Quantité invalide." }
            // The item goes to the currently selected truck, along with the version it was loaded
            // with and the edited photo list.
            store.call("saveVehicleEquipment", mapOf("id" to text(item, "id"), "version" to number(item, "version"), "vehicleId" to selected, "item" to values + mapOf("quantity" to quantity, "photos" to photos)))
            refresh++
        }
    }
}

@Composable
fun PersonnelScreen(store: TerrainStore, page: String) {
    // Keyed on page, so switching pages drops any open editor. On the leaves and hours pages an
    // empty map means a new entry and a filled map means an existing row.
    var leaveDetail by remember(page) { mutableStateOf<Map<String, Any?>?>(null) }
    var search by rememberSaveable(page) { mutableStateOf("") }
    val context = LocalContext.current
    val notice = store.data["leaveNotice"]?.firstOrNull()
    val uid = store.session!!.uid
    // One controller per user id, backed by a LocalVault for that uid and the system clock.
    val hoursController = remember(uid) { HoursDraftController(uid, VaultHoursDraftStore(LocalVault(context, uid)), HoursClock { System.currentTimeMillis() }) }
    var assignments by remember(uid) { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    var assignment by remember(page) { mutableStateOf<Map<String, Any?>?>(null) }
    // Assignments are fetched only on the hours page and only for a technicien. runCatching drops
    // any failure and leaves the list unchanged.
    LaunchedEffect(page, uid) {
        if (page == "hours" && store.session?.role == "technicien") runCatching { assignments = rows(store.call("listWorkHoursAssignments"), "assignments") }
    }
    var showNotice by remember { mutableStateOf(false) }
    LaunchedEffect(page, notice) {
        // The notice dialog opens again each time the leaves page is entered or the notice
        // changes, and only if the notice is enabled and has a message.
        showNotice = page == "leaves" && notice != null && flag(notice, "enabled") && text(notice, "message").isNotBlank()
    }
    PageColumn {
        when (page) {
            "directory" -> {
                OutlinedTextField(search, { search = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Rechercher") })
                // Contacts match the search against name, company, specialty and email together,
                // and are sorted by name.
                val rows = store.data["externalContacts"].orEmpty().filter { searchKey("${text(it, "name")} ${text(it, "company")} ${text(it, "specialty")} ${text(it, "email")}").contains(searchKey(search)) }.sortedBy { text(it, "name") }
                if (rows.isEmpty()) EmptyState("Aucun contact trouvé.")
                rows.forEach { contact -> TerrainCard {
                        Text(text(contact, "name"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                        Text("${text(contact, "company")} · ${text(contact, "specialty")}")
                        // Every character except + and digits is removed before dialing, so "+33 6
                        // 12-34" dials "+3361234".
                        Action(text(contact, "phone"), onClick = { openUrl(context, "tel:" + text(contact, "phone").replace(Regex("[^+0-9]"), "")) })
                        if (text(contact, "email").isNotBlank()) Action(text(contact, "email"), onClick = { openUrl(context, "mailto:${text(contact, "email")}") })
                    } }
            }
            "leaves" -> {
                // Unlike the dialog, this card is shown whenever the notice is enabled, even if
                // its message is blank.
                if (notice != null && flag(notice, "enabled")) TerrainCard { Text(text(notice, "message")) }
                Action("Nouvelle demande de congés", onClick = { leaveDetail = emptyMap() })
                val rows = store.data["leaveRequests"].orEmpty().sortedByDescending { text(it, "startDate") }
                if (rows.isEmpty()) EmptyState("Votre historique de congés apparaîtra ici.")
                rows.forEach { leave -> TerrainCard {
                        Text(text(leave, "type"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                        Text(label(text(leave, "status")))
                        Text("${text(leave, "startDate")} → ${text(leave, "endDate")}")
                        Text(text(leave, "comment"))
                        // Users can edit or delete their own requests only while they are pending.
                        // Admins always can.
                        if (text(leave, "status") == "pending" || store.session!!.admin) ActionGroup {
                            TextButton(onClick = { leaveDetail = leave }) { Text("Modifier") }
                            DeleteButton(store, "leaveRequests", text(leave, "id"))
                        }
                    } }
            }
            "hours" -> {
                val rows = store.data["workHours"].orEmpty().sortedByDescending { text(it, "date") }
                // Semaine en cours, du lundi au dimanche.
                val week = LocalDate.parse(today()).with(DayOfWeek.MONDAY)
                // The dates are compared as strings against Monday and the following Monday. This
                // works for yyyy-MM-dd values, because that format sorts in calendar order, and
                // the week is Monday inclusive to next Monday exclusive.
                val currentWeek = rows.filter { text(it, "date") >= week.toString() && text(it, "date") < week.plusDays(7).toString() }
                // Leave and absence categories are excluded, so only working activities count
                // toward the total.
                val total = currentWeek.filter { text(it, "category") !in listOf("Vacances", "Arrêt maladie", "Absence") }.sumOf { number(it, "minutes") }
                TerrainCard {
                    Text("Ma semaine", style = MaterialTheme.typography.titleLarge)
                    // Minutes are shown as hours plus zero-padded minutes, so a total of 2475
                    // minutes reads "41h15".
                    Text("${total / 60}h${(total % 60).toString().padStart(2, '0')}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineLarge)
                    Text("Travail et autres activités · semaine du $week")
                }
                // If today already has an entry it is opened for editing. Otherwise an empty map
                // starts a new day.
                Action("Déclarer ma journée", onClick = { leaveDetail = rows.firstOrNull { text(it, "date") == today() } ?: emptyMap() })
                // A technician also declares the days of the interims assigned to them.
                assignments.forEach { item -> TerrainCard {
                        Text(text(item, "ownerName"), fontWeight = FontWeight.Bold)
                        Text("Affectation du ${text(item, "startDate")} au ${text(item, "endDate")}")
                        // Setting assignment opens the dialog at the end of this screen for that
                        // interim's day.
                        TextButton(onClick = { assignment = item }) { Text("Déclarer sa journée") }
                    } }
                rows.forEach { item -> TerrainCard {
                        Text(text(item, "date"), style = MaterialTheme.typography.titleLarge)
                        Text(text(item, "category", "Travail"))
                        // This uses the same minute formatting as the weekly total, so 450 minutes
                        // reads "7h30".
                        Text("${number(item, "minutes") / 60}h${(number(item, "minutes") % 60).toString().padStart(2, '0')}")
                        if (text(item, "comment").isNotBlank()) Text(text(item, "comment"))
                        ActionGroup {
                            TextButton(onClick = { leaveDetail = item }) { Text("Modifier") }
                            // Anyone can open an entry for editing, but only admins get the delete
                            // button.
                            if (store.session!!.admin) DeleteButton(store, "workHours", text(item, "id"))
                        }
                    } }
            }
        }
    }
    // This dialog gets no existing row and no history. Instead, readAssignedDay loads the owner's
    // saved hours for that one day, using the same date as start and end.
    assignment?.let { item ->
        HoursDraftDialog(uid, emptyMap(), emptyList(), store.online, hoursController, item,
            readAssignedDay = { day -> rows(store.call("getAssignedWorkHours", mapOf("ownerId" to text(item, "ownerId"), "startDate" to day, "endDate" to day)), "hours").firstOrNull() },
            save = { request -> store.call("saveWorkHoursV2", request) }, close = { assignment = null })
    }
    // notice is re-read here, so the text falls back to an empty string if the notice has since
    // gone.
    if (showNotice) AlertDialog(onDismissRequest = { showNotice = false }, confirmButton = { TextButton(onClick = { showNotice = false }) { Text("Fermer") } }, title = { Text("Information congés") }, text = { Text(notice?.let { text(it, "message") } ?: "") })
    // leaveDetail is shared by two pages, so the page value decides which editor opens. On any
    // other page nothing is shown.
    leaveDetail?.let { leave -> when (page) {
        "leaves" -> {
            // Plain remember keeps this id only while the form is open. Only new requests send it.
            val operationId = remember { UUID.randomUUID().toString() }
            EditForm(if (leave.isEmpty()) "Demande de congés" else "Modifier la demande", listOf(
                FormField("type", "Type", text(leave, "type", "Congé payé"), choices("Congé payé", "Sans solde", "Maladie", "Autre")),
                FormField("startDate", "Du", text(leave, "startDate", today()), date = true),
                FormField("endDate", "Au", text(leave, "endDate", today()), date = true),
                FormField("comment", "Commentaire", text(leave, "comment"), multiline = true)
            ), { leaveDetail = null }) { values ->
                require(values.getValue("endDate") >= values.getValue("startDate")) { "La fin doit suivre le début." }
                // An empty leave map creates a request. Otherwise the existing request is updated
                // by id, with the form values nested under "request".
                if (leave.isEmpty()) store.call("createLeaveRequest", values + ("operationId" to operationId))
                else store.call("updateLeaveRequest", mapOf("id" to text(leave, "id"), "request" to values))
            }
        }
        "hours" -> HoursDraftDialog(store.session!!.uid, leave, store.data["workHours"].orEmpty(), store.online, hoursController,
            save = { request -> store.call("saveWorkHoursV2", request) }, close = { leaveDetail = null })
        else -> {}
    } }
}

/**
 * The "Ma journée" form of another version (saveWorkHours / updateWorkHours), kept but not called:
 * the hours page declares days through HoursDraftDialog.
 */
@Composable
private fun HoursEditForm(store: TerrainStore, leave: Map<String, Any?>, onClose: () -> Unit) {
    // An empty map opens today with 420 minutes, which is shown as 7 hours and 0 minutes.
    EditForm("Ma journée", listOf(
            FormField("date", "Jour", text(leave, "date", today()), date = true),
            FormField("category", "Catégorie", text(leave, "category", "Travail"), workCategories),
            FormField("hours", "Heures", (number(leave, "minutes", 420) / 60).toString()),
            FormField("minutes", "Minutes", (number(leave, "minutes", 420) % 60).toString()),
            FormField("comment", "Commentaire", text(leave, "comment"), multiline = true)
        ), onClose) { values ->
            val hours = values["hours"]?.toIntOrNull()
            val minutes = values["minutes"]?.toIntOrNull()
            // Each part is checked on its own range and on the combined total, so 24 h 00 (1440
            // minutes) passes and 24 h 30 (1470 minutes) fails.
            require(hours != null && minutes != null && hours in 0..24 && minutes in 0..59 && hours * 60 + minutes <= 1_440) { "Durée invalide." }
            val payload = mapOf("date" to values["date"], "category" to values["category"], "minutes" to hours * 60 + minutes, "comment" to values["comment"])
            // Only an admin editing an existing entry goes through updateWorkHours by id. Every
            // other case saves through saveWorkHours.
            if (leave.isNotEmpty() && store.session!!.admin) store.call("updateWorkHours", mapOf("id" to text(leave, "id"), "hours" to payload))
            else {
                // For non-admins, an existing entry must keep its date. A new entry (an empty map)
                // may use any date.
                require(leave.isEmpty() || text(leave, "date") == values["date"]) { "Pour changer la date d’une saisie, contactez un admin." }
                store.call("saveWorkHours", payload)
            }
        }
}
