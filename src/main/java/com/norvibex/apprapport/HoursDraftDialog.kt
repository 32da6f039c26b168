/*
 * Shows a full-screen dialog for declaring one day's hours: either the user's own day, or, when an
 * assignment is given, another person's day inside the assignment's date range. A LaunchedEffect
 * keyed on user, owner, date and a reload counter finds the day's row. It then restores the
 * controller's local draft, or builds a fresh HoursDraft from that row, and copies the draft into
 * the editable screen state. Every edit passes through persist, which writes the draft back
 * through controller.editSchedule. The save button goes through saveHoursDraft: the draft is
 * prepared, the request is sent through save, and the draft is acknowledged before closing. A
 * conflict is flagged when the draft's revision or legacyGeneration no longer matches the current
 * row's.
 */
package com.norvibex.apprapport

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Each label is paired with itself, so the same French string is both displayed and stored as the
 * category value that later comparisons such as "Travail" or "Absence" test against.
 */
private val hoursCategories = listOf("Travail", "Vacances", "Arrêt maladie", "Absence", "Formation", "Autre").map { it to it }
/**
 * Stored keys are "employee" and "company"; the second element is the text the selector displays.
 * Callers prepend an empty key meaning "not filled in".
 */
private val hoursPayers = listOf("employee" to "Payé par le salarié", "company" to "Payé par l’entreprise")

/**
 * rows is consulted only when assignment is null. readAssignedDay runs only for an assignment,
 * while online and for a date inside its range. save may throw; the local draft is then kept.
 */
@Composable
fun HoursDraftDialog(
    uid: String,
    initial: Map<String, Any?>,
    rows: List<Map<String, Any?>>,
    online: Boolean,
    controller: HoursDraftController,
    assignment: Map<String, Any?>? = null,
    readAssignedDay: suspend (String) -> Map<String, Any?>? = { null },
    save: suspend (Map<String, Any?>) -> Unit,
    close: () -> Unit
) {
    // The day's owner is the assignment's ownerId when one is given, otherwise uid; drafts are
    // loaded, saved and discarded under this id.
    val ownerId = assignment?.text("ownerId") ?: uid
    // The state below is remembered with (uid, ownerId) as keys, so switching user or owner resets
    // it to these initial values.
    var date by remember(uid, ownerId) { mutableStateOf(initial.text("date", today())) }
    var draft by remember(uid, ownerId) { mutableStateOf<HoursDraft?>(null) }
    var details by remember(uid, ownerId) { mutableStateOf(emptyMap<String, String>()) }
    var category by remember(uid, ownerId) { mutableStateOf("Travail") }
    var legacyWorkSchedule by remember(uid, ownerId) { mutableStateOf(false) }
    var comment by remember(uid, ownerId) { mutableStateOf("") }
    var loadError by remember(uid, ownerId) { mutableStateOf("") }
    var savedLocal by remember(uid, ownerId) { mutableStateOf(false) }
    var saving by remember(uid, ownerId) { mutableStateOf(false) }
    var hasLocalChanges by remember(uid, ownerId) { mutableStateOf(false) }
    // These two confirmation flags are remembered without keys, so unlike the state above they are
    // not reset when uid or ownerId change.
    var confirmDiscard by remember { mutableStateOf(false) }
    var confirmExit by remember { mutableStateOf(false) }
    var assignedRow by remember(uid, ownerId) { mutableStateOf<Map<String, Any?>?>(null) }
    var loading by remember(uid, ownerId) { mutableStateOf(false) }
    // Incrementing this reruns the load effect for the same date; the discard dialog and the
    // "Relire la journée" button use it.
    var reloadTick by remember(uid, ownerId) { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // For the user's own day the row is looked up in rows on every recomposition; for an
    // assignment it is the row last read by the effect, which is null while loading.
    val existing = if (assignment == null) rows.find { it.text("date") == date } else assignedRow
    // Missing rows give revision -1 and legacyGeneration 0, the same defaults a fresh draft
    // receives, so a new draft for an absent row never shows as conflicting.
    val revision = existing?.number("revision") ?: -1
    val legacyGeneration = existing?.number("legacyGeneration") ?: 0
    // A key change cancels the previous run and starts a new one. Resetting everything first means
    // a draft from the previous date is never shown, and draft = null keeps the form hidden and
    // saving disabled until loading ends.
    LaunchedEffect(uid, ownerId, date, reloadTick) {
        loadError = ""; savedLocal = false; hasLocalChanges = false; draft = null; assignedRow = null; loading = true
        try {
            val row = if (assignment == null) rows.find { it.text("date") == date } else {
                // This is a string range, compared lexicographically; it follows calendar order
                // only for same-width year-month-day text. The error message ends up in loadError
                // through the catch below.
                if (date !in assignment.text("startDate")..assignment.text("endDate")) error("Ce jour est hors de la période d’affectation.")
                // Assigned days are always reread remotely; offline there is no fallback to rows.
                if (!online) error("Connexion requise pour relire la journée de l’intérimaire.")
                readAssignedDay(date).also { assignedRow = it }
            }
            // A stored local draft wins over the remote row; a new draft is built only when none
            // exists.
            val existingDraft = controller.load(ownerId, date)
            // Only String-valued entries of the row's details are kept; other values are dropped.
            val remoteDetails = (row?.row("details") ?: emptyMap<String, Any?>())
                .mapNotNull { (key, value) -> (value as? String)?.let { key to it } }.toMap()
            // A fresh draft gets a random id and copies revision and legacyGeneration from the
            // row, which is what the later conflict check compares against.
            val restored = existingDraft ?: HoursDraft(
                UUID.randomUUID().toString(), uid, ownerId, date,
                row?.text("category", "Travail") ?: "Travail",
                row?.number("minutes") ?: 0,
                row?.text("comment").orEmpty(),
                row?.number("revision") ?: -1,
                row?.number("legacyGeneration") ?: 0,
                System.currentTimeMillis(),
                details = remoteDetails
            )
            draft = restored
            // True when either the restored draft or the remote row is a "Travail" day that
            // usesWorkDaySheet does not treat as a work-day sheet. The category selector reads
            // this flag to decide whether switching to "Travail" should insert an empty
            // workDuration.
            legacyWorkSchedule = restored.category == "Travail" && !usesWorkDaySheet(restored.category, restored.details) ||
                row?.text("category", "Travail") == "Travail" && !usesWorkDaySheet("Travail", remoteDetails)
            // The editing map is derived through editableHoursDetails from the draft's category,
            // details and stored minutes.
            details = editableHoursDetails(restored.category, restored.details, restored.minutes)
            category = restored.category
            comment = restored.comment
            // savedLocal means a local draft already existed. It gates the draft notice, the
            // delete button and the conflict check.
            savedLocal = existingDraft != null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A blank exception message falls back to a fixed text. Any non-empty loadError also
            // disables the save button.
            loadError = (e.localizedMessage ?: "").ifBlank { "Impossible de relire la journée. Le brouillon a été conservé." }
        } finally {
            // Runs on success, failure and cancellation, so the progress bar never stays visible.
            loading = false
        }
    }
    // Does nothing without a draft, or when the draft belongs to another date than the one
    // selected, as happens before the effect for a newly picked date resets state. On success the
    // controller's returned draft replaces the current one. hasLocalChanges only becomes true when
    // writing fails; it then makes closing ask for confirmation and blocks changing the date.
    fun persist() {
        val current = draft ?: return
        if (current.day != date) return
        try {
            draft = controller.editSchedule(current, details, category, comment)
            savedLocal = true; hasLocalChanges = false; loadError = ""
        } catch (e: Exception) {
            hasLocalChanges = true; loadError = "Brouillon non enregistré. Vos modifications restent affichées."
        }
    }
    // An empty value removes the key, except workDuration and travelDuration, which stay present
    // with "". For example, clearing "workSite" deletes it, while clearing travelDuration stores
    // "". Every change is persisted immediately.
    fun update(key: String, value: String) {
        details = if (value.isEmpty() && key !in listOf("workDuration", "travelDuration")) details - key else details + (key to value)
        persist()
    }
    // sameDay is false while the draft is null or still belongs to the previous date; the form
    // stays hidden and saving stays disabled.
    val current = draft; val sameDay = current?.day == date
    val selectedSchedule = hasHoursSchedule(category); val usesWorkSheet = usesWorkDaySheet(category, details)
    // A null minutes value means scheduledMinutes could not compute a duration. "Absence" also
    // needs a non-blank comment, its reason.
    val minutes = scheduledMinutes(category, details); val valid = minutes != null && (category != "Absence" || comment.isNotBlank())
    // A conflict requires a local draft whose revision or legacyGeneration differs from the
    // current row's. For example, a draft at revision 3 against a row at revision 4 flags a
    // conflict, and saving stays disabled until the draft is resumed.
    val hasServerConflict = savedLocal && current != null && (current.revision != revision || current.legacyGeneration != legacyGeneration)
    // Ignored while saving. It asks for confirmation only when an edit failed to persist;
    // otherwise it closes at once.
    val requestClose: () -> Unit = { if (!saving) { if (hasLocalChanges) confirmExit = true else close() } }
    // Taps outside never dismiss the dialog. With decorFitsSystemWindows off, the inner Column
    // applies the safe-drawing and keyboard insets itself.
    Dialog(onDismissRequest = requestClose, properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Surface(Modifier.fillMaxSize(), color = Paper) {
            Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
                // The weighted, scrolling column leaves the save button pinned below the form.
                Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    TextButton(onClick = requestClose, enabled = !saving) { Text("Fermer") }
                    Text(if (assignment == null) "Déclarer ma journée" else "Déclarer sa journée", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
                    if (assignment != null) Text(assignment.text("ownerName", "Intérimaire"), fontWeight = FontWeight.SemiBold)
                    TerrainCard {
                        // The date cannot change while saving, or while unpersisted edits would be
                        // lost by the effect's reset.
                        DateField("Jour", date) { if (!saving && !hasLocalChanges) date = it }
                        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                        if (savedLocal) Text("Brouillon local — non envoyé", color = muted)
                        if (hasServerConflict) {
                            Text("La journée a changé à distance. Votre brouillon est conservé.", color = Ember)
                            // The remote version is shown only when a row is known.
                            if (existing != null) {
                                Text("Version distante : ${formatHours(existing.number("minutes"))} · ${existing.text("category", "Travail")}")
                                if (!existing.text("comment").isBlank()) Text(existing.text("comment"))
                                TextButton(onClick = {
                                    try {
                                        // Passes the current row's revision and legacyGeneration.
                                        // Once the returned draft carries them, hasServerConflict
                                        // turns false and saving is possible again.
                                        draft = controller.resumeAfterConflict(requireNotNull(draft), revision, legacyGeneration)
                                        loadError = ""
                                    } catch (e: Exception) {
                                        loadError = "Impossible de reprendre le brouillon. Il est conservé."
                                    }
                                }, enabled = !saving) { Text("Reprendre mon brouillon") }
                            }
                        }
                        if (sameDay) {
                            // "Déplacement" is not among hoursCategories, so such a day shows a
                            // fixed label and no category selector.
                            if (category == "Déplacement") { Text("Déplacement (ancienne saisie)") }
                            else {
                                SelectField("Catégorie", category, hoursCategories) {
                                    if (!saving) {
                                        category = it
                                        // On a non-legacy day, switching to "Travail" adds an
                                        // empty workDuration before editableHoursDetails runs with
                                        // 0 minutes. The resulting map is persisted at once.
                                        if (it == "Travail" && !legacyWorkSchedule && !usesWorkDaySheet(it, details)) details = details + ("workDuration" to "")
                                        details = editableHoursDetails(it, details, 0); persist()
                                    }
                                }
                            }
                            if (usesWorkSheet) {
                                OutlinedTextField(details["workSite"].orEmpty(), { if (it.length <= 200) update("workSite", it) }, Modifier.fillMaxWidth(), enabled = !saving, label = { Text("Chantier") }, placeholder = { Text("Nom ou adresse du chantier") }, singleLine = true)
                                BoxWithConstraints(Modifier.fillMaxWidth()) {
                                    // Both fields are lambdas taking a Modifier, so the same field
                                    // can be weighted inside a Row or stretched to full width
                                    // inside a Column.
                                    val travelField: @Composable (Modifier) -> Unit = { fieldModifier ->
                                        HoursDurationField("Temps de trajet", details["travelDuration"].orEmpty(), !saving, fieldModifier) { update("travelDuration", it) }
                                    }
                                    val workField: @Composable (Modifier) -> Unit = { fieldModifier ->
                                        HoursDurationField("Temps de travail", details["workDuration"].orEmpty(), !saving, fieldModifier) { update("workDuration", it) }
                                    }
                                    // Side by side only when there is room and text is not enlarged
                                    if (maxWidth >= 290.dp && LocalDensity.current.fontScale <= 1.15f) {
                                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                            travelField(Modifier.weight(1f)); workField(Modifier.weight(1f))
                                        }
                                    } else {
                                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                            travelField(Modifier.fillMaxWidth()); workField(Modifier.fillMaxWidth())
                                        }
                                    }
                                }
                                Text("Saisissez le temps de trajet réel. Sans trajet, laissez ce champ vide.", color = muted)
                            } else if (selectedSchedule) {
                                // Input is capped at 5 characters, the length of HH:mm.
                                for ((key, label) in listOf("start" to "Début (HH:mm)", "end" to "Fin (HH:mm)")) {
                                    OutlinedTextField(details[key].orEmpty(), { if (it.length <= 5) update(key, it) }, Modifier.fillMaxWidth(), enabled = !saving, label = { Text(label) }, singleLine = true)
                                }
                                if (minutes != null) Text("Durée : ${formatHours(minutes)}")
                            }
                            if (category == "Travail") {
                                // Toggling stores "true" or "false" as a string under
                                // travelExpenseDay through update, which persists it.
                                val checked = isTravelExpenseDay(category, details)
                                Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).toggleable(checked, !saving, role = Role.Switch) { update("travelExpenseDay", it.toString()) }, verticalAlignment = Alignment.CenterVertically) {
                                    Text("Déplacement", Modifier.weight(1f)); Switch(checked, null, enabled = !saving)
                                }
                            }
                            // On a travel-expense day the payer selector replaces the meal
                            // selector, since meals are included in the expenses; otherwise only
                            // scheduled categories ask about meals.
                            if (isTravelExpenseDay(category, details)) {
                                SelectField("Frais de déplacement", details["travelPaidBy"].orEmpty(), listOf("" to "Non renseigné") + hoursPayers) { if (!saving) update("travelPaidBy", it) }
                                Text("Les repas du midi et du soir sont inclus dans les frais de déplacement.", color = muted)
                            } else if (selectedSchedule) {
                                SelectField("Repas", details["mealPaidBy"].orEmpty(), listOf("" to "Non renseigné", "none" to "Aucun repas à déclarer") + hoursPayers) { if (!saving) update("mealPaidBy", it) }
                            }
                            if (category == "Arrêt maladie") Text("Pensez à transmettre votre arrêt maladie à l’entreprise.", color = Ember)
                            // The text is capped at 2000 characters and persisted on every
                            // keystroke. For "Absence" it serves as the required reason.
                            if (selectedSchedule || category == "Absence") OutlinedTextField(comment, { if (it.length <= 2000) { comment = it; persist() } }, Modifier.fillMaxWidth(), enabled = !saving, label = { Text(if (category == "Absence") "Motif de l’absence" else "Commentaire") })
                        }
                        if (loadError.isNotEmpty()) {
                            Text(loadError, color = MaterialTheme.colorScheme.error)
                            // Shown only without unpersisted edits or a conflict. For the user's
                            // own day with a loaded draft, it only clears the message, which
                            // re-enables saving; otherwise it bumps reloadTick to rerun the load.
                            if (!hasLocalChanges && !hasServerConflict) TextButton(onClick = { if (sameDay && assignment == null) loadError = "" else reloadTick += 1 }, enabled = !saving) { Text(if (sameDay && assignment == null) "Réessayer" else "Relire la journée") }
                        }
                        if (savedLocal) TextButton(onClick = { confirmDiscard = true }, enabled = !saving) { Text("Supprimer le brouillon") }
                    }
                }
                // saveHoursDraft prepares the draft (its operationId), sends the request with the
                // draft's revision, generation and operation id (ownerId only for an assignment),
                // then acknowledges the draft and closes. Any failure keeps the draft and sets
                // loadError, which disables this button.
                Button({
                    val currentDraft = draft ?: return@Button
                    saving = true
                    loadError = ""
                    scope.launch {
                        saveHoursDraft(controller, currentDraft, minutes, selectedSchedule, save, assignment, ownerId,
                            onDismiss = { draft = null; savedLocal = false; close() }, onDraftChange = { draft = it }, onSavedLocal = { savedLocal = it },
                            day = date, category = category, comment = comment, details = details,
                            onFailure = { loadError = it }, onSubmitChange = { saving = it })
                    }
                }, Modifier.fillMaxWidth().padding(16.dp).heightIn(min = 48.dp), enabled = sameDay && !saving && valid && loadError.isEmpty() && !hasServerConflict && online, shape = RoundedCornerShape(4.dp), colors = ButtonDefaults.buttonColors(containerColor = Ember)) { Text(if (saving) "Enregistrement…" else "Enregistrer la journée") }
            }
        }
        // Confirming calls close directly, without another persist attempt.
        if (confirmExit) AlertDialog(
            onDismissRequest = { confirmExit = false },
            confirmButton = { TextButton(close) { Text("Fermer sans enregistrer") } },
            dismissButton = { TextButton({ confirmExit = false }) { Text("Continuer") } },
            title = { Text("Modifications non enregistrées") },
            text = { Text("Des modifications ne sont pas enregistrées.") }
        )
        // After the local draft is removed, reloadTick reruns the effect, which rebuilds the form
        // from the row. If removal fails, the draft and form stay unchanged.
        if (confirmDiscard) AlertDialog(
            onDismissRequest = { confirmDiscard = false },
            confirmButton = {
                TextButton({
                    try {
                        controller.discard(ownerId, date)
                        reloadTick += 1
                    } catch (e: Exception) {
                        loadError = "Suppression impossible ; le brouillon est conservé."
                    }
                    confirmDiscard = false
                }) { Text("Supprimer") }
            },
            dismissButton = { TextButton({ confirmDiscard = false }) { Text("Annuler") } },
            title = { Text("Supprimer le brouillon ?") },
            text = { Text("Le brouillon local de cette journée sera supprimé.") }
        )
    }
}

/**
 * Free-text duration capped at 12 characters; the placeholder suggests the "1h30" form.
 */
@Composable
private fun HoursDurationField(title: String, value: String, enabled: Boolean, modifier: Modifier, change: (String) -> Unit) {
    OutlinedTextField(value, { if (it.length <= 12) change(it) }, modifier, enabled = enabled, label = { Text(title) }, placeholder = { Text("ex. 1h30") }, singleLine = true)
}

/**
 * Splits minutes into hours and two-digit minutes: 90 gives "1h30", 5 gives "0h05", 600 gives
 * "10h00".
 */
fun formatHours(total: Int): String = "${total / 60}h${(total % 60).toString().padStart(2, '0')}"
