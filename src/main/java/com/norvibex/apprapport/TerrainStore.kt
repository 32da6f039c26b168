/*
 * Holds the signed-in team member's session, live Firestore data and an offline queue of writes,
 * all as Compose state for the UI. An auth listener drives connectAccount, which checks the token
 * claims, reopens the per-user LocalVault and attaches snapshot listeners that fill `data`. Every
 * listener and job captures `generation` and does nothing once clearAccount has bumped it. Report
 * edits, creations and image attachments become PendingOperation entries saved to the vault, and
 * sync sends them one at a time, in order, through callable functions or Storage uploads. Demo
 * mode answers a few calls in memory and never touches the network.
 */
/*
 * Checks a report's answers and attachments against its module list, throwing
 * IllegalArgumentException with a French message on the first broken rule. validateAnswers first
 * rejects unknown keys, then checks the intervention type and the installation status against the
 * defect checkboxes, and finally checks each module in turn. The predicates above recognise the
 * two special choice modules only when their id, type and exact option set all match. The
 * intervention choice then decides, through serviceModuleApplies, which modules may be answered.
 */
package com.norvibex.apprapport

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import java.io.File
import java.io.InputStream
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.json.JSONArray

/**
 * As an AndroidViewModel, its coroutines run in viewModelScope and end with it; onCleared also
 * removes listeners and the network callback.
 */
class TerrainStore(app: Application) : AndroidViewModel(app) {
    val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    /**
     * Every callable name passed to getHttpsCallable below is resolved in this region.
     */
    private val functions = FirebaseFunctions.getInstance("europe-west1")
    /**
     * Collects every Firestore registration made for the current account so clearAccount can
     * remove them all together.
     */
    private val listeners = mutableListOf<ListenerRegistration>()
    private var accountJob: Job? = null
    private var syncJob: Job? = null
    private val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Scoped to the signed-in uid and null while signed out, so every vault?. read or write is a
     * no-op then.
     */
    private var vault: LocalVault? = null
    /**
     * In-memory draft state for demo reports, keyed by report id and dropped with the account.
     */
    private val demoDrafts = mutableMapOf<String, Map<String, Any?>>()
    // Incremented on every account change so that stale listeners and jobs are ignored
    private var generation = 0
    /**
     * All three events just recompute `online` from the active network, so which network changed
     * does not matter.
     */
    private val connectivityCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = updateNetwork()
        override fun onLost(network: Network) = updateNetwork()
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = updateNetwork()
    }

    var session by mutableStateOf<TeamSession?>(null); private set
    var loading by mutableStateOf(true)
    var error by mutableStateOf("")
    var notice by mutableStateOf("")
    var online by mutableStateOf(true); private set
    var demo by mutableStateOf(false); private set
    var busySync by mutableStateOf(false); private set
    /**
     * Ordered queue: sync always works on the head, so a later operation never overtakes an
     * earlier one.
     */
    var pending by mutableStateOf<List<PendingOperation>>(emptyList()); private set
    /**
     * Reports created or edited on this device; getReports shows them instead of a remote row with
     * the same id until listen reconciles them away.
     */
    var localReports by mutableStateOf<List<Map<String, Any?>>>(emptyList()); private set
    /**
     * Rows per listener name, each with its document id added under "id"; also holds leaveNotice,
     * pricingCatalog and the demo assigned hours.
     */
    val data = mutableStateMapOf<String, List<Map<String, Any?>>>()

    /**
     * Auth changes are ignored in demo mode; otherwise each sign-in or sign-out rebuilds the
     * account from scratch.
     */
    private val authListener = FirebaseAuth.AuthStateListener { if (!demo) connectAccount() }

    init {
        connectivity.registerDefaultNetworkCallback(connectivityCallback)
        // Sets `online` at start-up without waiting for a callback.
        updateNetwork()
        auth.addAuthStateListener(authListener)
        // Runs for the ViewModel's lifetime: every 15 s it retries the queue and ends a session
        // whose expiresAt has passed. expiresAt is in seconds, so 100 becomes 100_000 ms before
        // the comparison.
        viewModelScope.launch {
            while (isActive) {
                delay(15_000)
                sync()
                val expiresAt = session?.expiresAt
                if (expiresAt != null && expiresAt * 1000L <= System.currentTimeMillis()) {
                    logout()
                }
            }
        }
    }

    private fun updateNetwork() {
        viewModelScope.launch {
            // Only a VALIDATED network counts, so a connection without verified internet keeps
            // `online` false and sync idle.
            online = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
            if (online) sync()
        }
    }

    private fun clearAccount() {
        // Bumping generation first makes callbacks already in flight ignore themselves. busySync
        // is reset here so a new account can sync at once, without waiting for the cancelled job's
        // finally.
        generation++; accountJob?.cancel(); syncJob?.cancel(); busySync = false
        listeners.forEach { it.remove() }; listeners.clear(); data.clear(); demoDrafts.clear()
        localReports = emptyList(); pending = emptyList(); vault = null; session = null
    }

    private fun connectAccount() {
        // Always starts from a clean slate; with no user there is nothing to load.
        clearAccount(); val user = auth.currentUser
        if (user == null) { loading = false; return }
        val current = generation
        accountJob = viewModelScope.launch {
        loading = true
        try {
            // Uses the cached ID token; role, active, expiresAt and authVersion are all read from
            // its claims.
            val claims = user.getIdToken(false).await().claims
            val role = claims["role"]?.toString().orEmpty()
            val expiresAt = (claims["expiresAt"] as? Number)?.toLong()
            // `active` must be exactly true, and the role must be one of the four listed, or
            // sign-in is refused.
            if (claims["active"] != true || role !in listOf("admin", "responsable", "technicien", "interim"))
                throw IllegalStateException("Ce compte n’est pas autorisé par l’entreprise.")
            // Interim accounts also need a future expiresAt. A missing value is refused, and so is
            // expiresAt 100 once the clock passes 100_000 ms.
            if (role == "interim" && (expiresAt == null || expiresAt * 1000L <= System.currentTimeMillis()))
                throw IllegalStateException("Votre accès intérimaire est arrivé à échéance.")
            // The account changed during the await, so this attempt stops without setting a
            // session.
            if (current != generation) return@launch
            session = TeamSession(user.uid, user.displayName ?: user.email ?: "Membre de l’équipe", role, expiresAt)
            vault = LocalVault(getApplication<Application>(), user.uid)
            // Restores the queue and local reports that persist() saved together under "pending".
            val stored = vault!!.read("pending")
            pending = stored.rows("operations").map { PendingOperation(it.text("id"), it.text("target"), it.row("payload"), it.text("file"), it.text("error")) }
            localReports = stored.rows("reports")
            // Interim profiles live in a separate collection from regular users.
            val profileCollection = if (role == "interim") "temporaryUsers" else "users"
            listeners += db.collection(profileCollection).document(user.uid).addSnapshotListener { profile, exception ->
                if (current != generation) return@addSnapshotListener
                exception?.let { error = it.localizedMessage ?: "Vérification du compte impossible." }
                if (profile == null || !profile.exists()) return@addSnapshotListener
                val profileClaims = profile.data.orEmpty()
                // The session is revoked when enabled is anything but true, or when the profile's
                // authVersion differs from the token's. If both are missing, null equals null and
                // access stays.
                val revoked = (profileClaims["enabled"] != true) || ((profileClaims["authVersion"] as? Number)?.toInt() != (claims["authVersion"] as? Number)?.toInt())
                if (revoked) {
                    error = "Votre accès a changé. Reconnectez-vous."
                    logout()
                }
            }
            val manager = session!!.manager
            // Managers listen to all interventions; everyone else only to those listing their uid
            // in technicianIds.
            val interventionsQuery = if (manager) db.collection("interventions") else db.collection("interventions").whereArrayContains("technicianIds", user.uid)
            listen("interventions", interventionsQuery, current)
            listen("fieldReports", db.collection("fieldReports").whereEqualTo("ownerId", user.uid), current)
            listen("reportTemplates", db.collection("reportTemplates").whereEqualTo("status", "published"), current)
            listen("materialRequests", db.collection("materialRequests").whereEqualTo("technicianId", user.uid), current)
            listen("leaveRequests", db.collection("leaveRequests").whereEqualTo("ownerId", user.uid), current)
            listen("workHours", db.collection("workHours").whereEqualTo("ownerId", user.uid), current)
            listen("expenseNotes", db.collection("expenseNotes").whereEqualTo("ownerId", user.uid), current)
            listen("externalContacts", db.collection("externalContacts"), current)
            listen("notifications", db.collection("notifications").whereEqualTo("userId", user.uid), current)
            listeners += db.document("employeeSettings/leaveNotice").addSnapshotListener { notice, cause ->
                if (current != generation) return@addSnapshotListener
                cause?.let { error = it.localizedMessage.orEmpty() }
                // A single document is wrapped as a one-row list, or an empty list if the document
                // is missing.
                data["leaveNotice"] = listOfNotNull(notice?.data)
            }
            listeners += db.document("employeeSettings/pricingCatalog").addSnapshotListener { catalog, cause ->
                if (current != generation) return@addSnapshotListener
                cause?.let { error = it.localizedMessage.orEmpty() }
                // Only the map entries of the services array are kept; anything else in it is
                // dropped.
                data["pricingCatalog"] = (catalog?.get("services") as? List<*>)?.mapNotNull { it as? Map<String, Any?> }.orEmpty()
            }
            // Vehicles and documents are loaded only for managers.
            if (manager) {
                listen("vehicles", db.collection("vehicles"), current)
                listen("documents", db.collection("documents"), current)
            }
            // Push registration is best effort: runCatching swallows failures, including call()
            // refusing while offline, so sign-in continues.
            runCatching { FirebaseMessaging.getInstance().token.await().let { call("registerDevice", mapOf("token" to it, "platform" to "android")) } }
            // Starts sending any queue restored from the vault.
            sync()
        } catch (error: Exception) {
            // A cancellation, such as from clearAccount, is rethrown so it never shows as a login
            // error.
            if (error is kotlinx.coroutines.CancellationException) throw error
            this@TerrainStore.error = error.localizedMessage ?: "Connexion impossible."
            session = null
        } finally { if (current == generation) loading = false }
        }
    }

    private fun listen(name: String, query: Query, current: Int) {
        // Each listener is capped at 1000 documents per query.
        listeners += query.limit(1000).addSnapshotListener { snapshot, exception ->
            if (current != generation) return@addSnapshotListener
            if (exception != null) { error = "Chargement : ${exception.localizedMessage}"; return@addSnapshotListener }
            // Rows flagged deleted are dropped and the document id is added under "id".
            val rows = snapshot?.documents?.mapNotNull { document -> (document.data.orEmpty() + ("id" to document.id)).takeUnless { it.flag("deleted") } }.orEmpty()
            data[name] = rows
            if (name == "fieldReports") {
                // A local report stays while any queued operation still refers to it (by payload
                // id, operationId or a Storage path under fieldReports/<id>/), or while no remote
                // row has the same id with a version at least as high. Example: local version 3
                // and remote 2 keeps it; once remote reaches 3 and the queue is clear, it is
                // dropped.
                localReports = localReports.filter { local -> pending.any { it.payload.text("id") == local.text("id") || it.payload.text("operationId") == local.text("id") || it.target.startsWith("fieldReports/${local.text("id")}/") } || rows.none { remote -> remote.text("id") == local.text("id") && remote.number("version") >= local.number("version") } }
                persist()
            }
        }
    }
    /**
     * Runs a suspend action in viewModelScope, so it is cancelled with the ViewModel. A failure's
     * message goes to error, which the signed-in shell shows; a cancellation is no error.
     */
    fun launch(action: suspend () -> Unit) { viewModelScope.launch { try { action() } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { error = e.localizedMessage ?: "Action impossible." } } }
    /**
     * Local copies win over remote rows with the same id; the merged list drops deleted rows and
     * is sorted newest first by the date text.
     */
    fun getReports(): List<Map<String, Any?>> = (localReports + (data["fieldReports"] ?: emptyList()).filter { remote -> localReports.none { it.text("id") == remote.text("id") } }).filterNot { it.flag("deleted") }.sortedByDescending { it.text("date") }
    /**
     * In demo mode a few callables are answered in memory and any other one fails. Live calls need
     * a connection and recheck the uid afterwards, so a reply meant for a previous account is
     * never returned.
     */
    suspend fun call(name: String, payload: Map<String, Any?> = emptyMap()): Map<String, Any?> {
        if (demo && name == "deleteEntity" && payload.text("collection") == "fieldReports") {
            val id = payload.text("id")
            // Demo deletion accepts only a draft owned by the current session.
            if (getReports().none { it.text("id") == id && it.text("ownerId") == session?.uid && it.text("status") == "draft" }) throw IllegalStateException("Brouillon introuvable.")
            localReports = localReports.filterNot { it.text("id") == id }; data["fieldReports"] = (data["fieldReports"] ?: emptyList()).filterNot { it.text("id") == id }; demoDrafts.remove(id); return mapOf("ok" to true)
        }
        if (demo && name == "listWorkHoursAssignments") return mapOf("assignments" to listOf(mapOf("id" to "demo-interim", "ownerId" to "demo-interim", "ownerName" to "Intérimaire de démo", "startDate" to today(), "endDate" to today())))
        if (demo && name == "getAssignedWorkHours") {
            if (payload.text("ownerId") != "demo-interim") throw IllegalStateException("Affectation indisponible.")
            // Dates are compared as text, with both the start and end dates included.
            val rows = (data["demoAssignedHours"] ?: emptyList()).filter { it.text("date") >= payload.text("startDate") && it.text("date") <= payload.text("endDate") }
            return mapOf("hours" to rows)
        }
        if (demo && name == "saveWorkHoursV2") {
            val currentSession = requireNotNull(session)
            val owner = payload.text("ownerId", currentSession.uid)
            // Besides their own hours, only a technician may record hours for the demo interim,
            // and only for today's date.
            val allowed = owner == currentSession.uid || (owner == "demo-interim" && currentSession.role == "technicien")
            if (!allowed) throw IllegalStateException("Affectation indisponible.")
            val hours = payload.row("hours")
            val date = hours.text("date")
            if (!validDay(date) || (owner != currentSession.uid && date != today())) throw IllegalStateException("Date invalide.")
            val key = if (owner == currentSession.uid) "workHours" else "demoAssignedHours"
            val existing = (data[key] ?: emptyList()).firstOrNull { it.text("date") == date }
            val old = existing?.number("revision") ?: -1
            // Optimistic concurrency: expectedRevision must match the stored revision, or -1 when
            // that day has no row. The first save sends -1 and stores revision 0; the next must
            // send 0.
            if (payload.number("expectedRevision") != old) throw IllegalStateException("La journée a changé.")
            val saved = hours + mapOf("id" to "demo-hours-$owner-$date", "ownerId" to owner, "ownerName" to if (owner == currentSession.uid) currentSession.name else "Intérimaire de démo", "revision" to old + 1)
            // Replaces any row for the same date instead of appending a duplicate.
            data[key] = (data[key] ?: emptyList()).filterNot { it.text("date") == date } + saved
            return mapOf("ok" to true)
        }
        if (demo && name in setOf("getFieldReportEmailContext", "sendFieldReportEmail")) {
            // Email actions apply only to submitted reports.
            getReports().firstOrNull { it.text("id") == payload.text("id") && it.text("status") == "submitted" } ?: throw IllegalStateException("Rapport introuvable.")
            val recipient = "client@example.com"
            // The send step passes only when the requested recipient matches the context's.
            return if (name == "getFieldReportEmailContext") mapOf("enabled" to true, "to" to recipient) else { check(payload.text("to") == recipient); mapOf("ok" to true, "status" to "simulated") }
        }
        if (demo) throw IllegalStateException("Cette action nécessite un compte connecté.")
        if (!online) throw IllegalStateException("Cette action nécessite une connexion.")
        val expectedUid = session?.uid
        // A result that is not a map becomes an empty map.
        val result = functions.getHttpsCallable(name).call(payload).await().data as? Map<String, Any?> ?: emptyMap()
        if (session?.uid != expectedUid) throw IllegalStateException("Le compte a changé.")
        return result
    }
    /**
     * Trades the name and code for a custom token, then signs in with it; the auth listener then
     * runs connectAccount. loading is cleared even on failure, and errors reach the caller.
     */
    suspend fun temporaryLogin(name: String, code: String) { loading = true; error = ""; try { val result = functions.getHttpsCallable("temporarySignIn").call(mapOf("name" to name.trim(), "code" to code.trim())).await().data as Map<*, *>; auth.signInWithCustomToken(result["token"].toString()).await() } finally { loading = false } }
    /**
     * demo is read before clearAccount. Only a real account is signed out, which fires the auth
     * listener; connectAccount then finds no user.
     */
    fun logout() { val wasDemo = demo; clearAccount(); demo = false; loading = false; if (!wasDemo) auth.signOut() }
    /**
     * Queue and local reports are written together, so they always restore as a matching pair.
     */
    private fun persist() { vault?.write("pending", mapOf("operations" to pending.map { it.row() }, "reports" to localReports)) }
    /**
     * Demo mode: the demo technician who owns DemoData's report, with DemoData as data and the
     * local certificate template among the report templates. Nothing touches the network.
     */
    fun startDemo() {
        clearAccount()
        demo = true
        session = TeamSession("demo-technicien", "Thomas Durand", "technicien", null)
        val demoData = DemoData.create()
        data.putAll(demoData)
        data["reportTemplates"] = demoData["reportTemplates"].orEmpty() + LocalCertificate.default(getApplication())
        loading = false; error = ""
    }
    /**
     * Run once per activity: a signed-in account whose session did not load (after an earlier
     * failure) is connected again, and the queue is retried.
     */
    fun restore(activity: Activity) {
        if (!demo && session == null && !loading && auth.currentUser != null) connectAccount()
        sync()
    }
    fun readDraft(id: String): Map<String, Any?> = if (demo) demoDrafts[id].orEmpty() else vault?.read("draft-$id").orEmpty()

    fun keepDraft(id: String, version: Int, values: Map<String, Any?>, media: Map<String, Any?>) {
        // Demo drafts are kept only for reports that are still drafts.
        if (demo) { if (getReports().any { it.text("id") == id && it.text("status") == "draft" }) demoDrafts[id] = mapOf("version" to version, "values" to values, "media" to media); return }
        // Drafts are saved only for reports owned by the current user; other calls are silently
        // ignored.
        if (session == null || getReports().none { it.text("id") == id && it.text("ownerId") == session?.uid }) return
        vault?.write("draft-$id", mapOf("version" to version, "values" to values, "media" to media))
    }
    /**
     * The operation is saved to the vault before sync starts, so it survives if the process dies.
     */
    fun queue(target: String, payload: Map<String, Any?>, file: String = "") { if (session == null || demo) throw IllegalStateException("Check failed."); pending = pending + PendingOperation(UUID.randomUUID().toString(), target, payload, file); persist(); sync() }
    fun sync() {
        // busySync lets only one drain loop run at a time; every other reason simply leaves the
        // queue for the next trigger.
        if (busySync || !online || demo || session == null || pending.isEmpty()) return; busySync = true
        val expectedUid = session?.uid
        syncJob = viewModelScope.launch {
        var active: PendingOperation? = null
        try {
            // Stops when the device goes offline or the account changes; the timer or a network
            // callback restarts it later.
            while (pending.isNotEmpty() && online && session?.uid == expectedUid) {
                // A head entry that carries an error holds back the whole queue until retryQueue
                // clears the errors.
                val operation = pending.first(); active = operation; if (operation.error.isNotEmpty()) return@launch
                // Without a file, the target is the callable's name; with one, the target is the
                // Storage path.
                if (operation.file.isEmpty()) call(operation.target, operation.payload)
                else {
                    val file = File(operation.file)
                    if (!file.exists()) throw IllegalStateException("Une pièce jointe locale est introuvable.")
                    val reference = FirebaseStorage.getInstance().reference.child(operation.target)
                    // Checking metadata first avoids uploading twice. An object already present
                    // with the same size (say 120_000 bytes on both sides) is treated as done; a
                    // different size is treated as a conflict.
                    val uploaded = runCatching { reference.metadata.await() }.getOrNull()
                    when {
                        uploaded == null -> reference.putFile(Uri.fromFile(file), StorageMetadata.Builder().setContentType("image/jpeg").build()).await()
                        uploaded.sizeBytes != file.length() -> throw IllegalStateException("La pièce jointe distante est différente.")
                    }
                }
                // If the account changed during the upload or call, the queue is left untouched.
                if (session?.uid != expectedUid) return@launch
                // The operation is removed and saved before its local file is deleted.
                pending = pending.filterNot { it.id == operation.id }; persist()
                if (operation.file.isNotEmpty()) File(operation.file).delete()
            }
        } catch (error: Exception) {
            if (error is kotlinx.coroutines.CancellationException) throw error
            if (session?.uid != expectedUid) return@launch
            // Only UNAVAILABLE, DEADLINE_EXCEEDED and INTERNAL count as temporary. Any other
            // error, including Storage failures or a missing file whose code is null, marks the
            // head as blocked.
            val permanent = (error as? FirebaseFunctionsException)?.code !in listOf(FirebaseFunctionsException.Code.UNAVAILABLE, FirebaseFunctionsException.Code.DEADLINE_EXCEEDED, FirebaseFunctionsException.Code.INTERNAL)
            // Failures while offline are not recorded, so those operations simply retry on
            // reconnect.
            if (online && permanent) {
                pending = pending.map { if (it.id == active?.id) it.copy(error = error.localizedMessage ?: "Synchronisation bloquée.") else it }; persist()
            }
        } finally {
            busySync = false
        }
        }
    }
    /**
     * Clears every error so the whole queue is attempted again from the head.
     */
    fun retryQueue() { pending = pending.map { it.copy(error = "") }; persist(); sync() }

    fun repairPendingReportWithoutPricing(operationId: String) {
        // Refuses while sync runs, so the operation is not rewritten while it is being sent.
        check(!busySync) { "Attendez la fin de la synchronisation." }
        val operation = pending.firstOrNull { it.id == operationId && it.target == "saveFieldReport" }
            ?: throw IllegalStateException("Ce rapport n’est plus en attente.")
        val reportId = operation.payload.text("id")
        val report = getReports().firstOrNull { it.text("id") == reportId }
            ?: throw IllegalStateException("Rapport introuvable sur cet appareil.")
        check(report.text("ownerId") == session?.uid) { "Rapport inaccessible." }
        // The ids of the template's pricing modules are the keys blanked with "[]".
        val pricingIds = report.row("template").rows("modules").filter { it.text("type") == "pricing" }.map { it.text("id") }
        val omitted = pricingIds.associateWith { "[]" }
        // The queued payload, the local copy and the saved draft all get the same blanked pricing
        // values.
        pending = repairQueuedPricing(pending, reportId, pricingIds)
        localReports = localReports.map { r ->
            if (r.text("id") != reportId) r
            else r + mapOf("values" to r.row("values") + omitted, "pricingOmitted" to (r.text("status") == "submitted"))
        }
        readDraft(reportId).takeIf { it.isNotEmpty() }?.let {
            vault?.write("draft-$reportId", it + ("values" to it.row("values") + omitted))
        }
        persist()
        notice = "Tarifs retirés du rapport en attente. Synchronisation relancée."
        sync()
    }

    /**
     * The operationId becomes the report id, so the local draft and the server record share one
     * id. The new draft starts at version 1.
     */
    suspend fun createReport(template: Map<String, Any?>, name: String, address: String, day: String, clientId: String, workSiteId: String = "", workListingName: String = "", operationId: String = UUID.randomUUID().toString(), siteName: String = "", postalCode: String = "", city: String = ""): String {
        if (name.isBlank() || !validDay(day)) throw IllegalStateException("Vérifiez le client et la date.")
        val currentSession = session!!
        val values = initialReportValues(template, name, address, day, currentSession.name, siteName, postalCode, city)
        val report = mapOf("id" to operationId, "ownerId" to currentSession.uid, "ownerName" to currentSession.name, "clientName" to name, "clientId" to clientId, "workSiteId" to workSiteId, "clientAddress" to address, "date" to day, "template" to template, "status" to "draft", "version" to 1, "values" to values, "media" to emptyMap<String, String>())
        if (demo) { localReports = localReports + report; return operationId }
        val payload = mutableMapOf<String, Any?>("operationId" to operationId, "templateId" to template.text("id"), "clientName" to name, "clientAddress" to address, "date" to day)
        if (clientId.isNotBlank()) payload["clientId"] = clientId
        if (workSiteId.isNotBlank()) {
            payload["workSiteId"] = workSiteId
            payload["workListingName"] = workListingName
            // With a work site, the server call happens first; if it throws, nothing is stored
            // locally. Without one, creation is queued for offline use.
            call("createFieldReport", payload)
        }
        localReports = localReports.filterNot { it.text("id") == operationId } + report
        if (workSiteId.isBlank()) queue("createFieldReport", payload)
        return operationId
    }

    fun saveReport(report: Map<String, Any?>, values: Map<String, Any?>, media: Map<String, Any?>, submit: Boolean, omitPricing: Boolean = false) {
        // Only the owner's drafts can be saved; a submitted report cannot be edited again.
        check(report.text("ownerId") == session?.uid && report.text("status") == "draft") { "Rapport non modifiable." }
        val template = report.row("template")
        val modules = template.rows("modules")
        val certificate = LocalCertificate.supports(template)
        val serviceKind = submit && modules.any { isServiceKind(it) }
        val finalValues = when {
            // For a certificate submission, issue returns a message when the values are invalid,
            // and it is thrown; otherwise the projected values are kept.
            certificate && submit -> LocalCertificate.issue(template, values)?.let { throw IllegalArgumentException(it) } ?: LocalCertificate.project(template, values, false)
            // Drops values for modules that do not apply to the chosen service kind.
            serviceKind -> values.filterKeys { key -> serviceModuleApplies(key, values.text(serviceKindId)) }
            else -> values
        }
        val finalMedia = if (serviceKind) media.filterKeys { key -> serviceModuleApplies(key, values.text(serviceKindId)) } else media
        val omitted = if (submit && omitPricing) modules.filter { it.text("type") == "pricing" }.map { it.text("id") } else emptyList()
        // Each omitted pricing module is stored as "[]".
        val storedValues = if (omitted.isEmpty()) finalValues else finalValues + omitted.associateWith { "[]" }
        // For a certificate draft, fieldValues is what gets validated and sent, while the local
        // copy keeps storedValues.
        val validatedValues = if (certificate && !submit) LocalCertificate.fieldValues(storedValues) else storedValues
        validateAnswers(modules, validatedValues, finalMedia, submit, omitted.isNotEmpty())
        // The local version goes up by one, while the payload sends the previous version. Saving
        // version 4 stores 5 and queues version 4.
        val updated = report + mapOf("values" to storedValues, "media" to finalMedia, "pricingOmitted" to omitted.isNotEmpty(), "status" to if (submit) "submitted" else "draft", "version" to report.number("version") + 1)
        localReports = listOf(updated) + localReports.filterNot { it.text("id") == report.text("id") }
        // Every save gets a new operationId, even for the same report.
        if (!demo) queue("saveFieldReport", mutableMapOf<String, Any?>("id" to report.text("id"), "operationId" to UUID.randomUUID().toString(), "version" to report.number("version"), "status" to updated.text("status"), "answers" to mapOf("values" to validatedValues, "media" to finalMedia), "omitPricing" to omitted.isNotEmpty()))
        notice = if (submit) "Rapport prêt à synchroniser." else "Brouillon enregistré."
    }
    fun attachImage(reportId: String, bytes: ByteArray): String {
        val id = UUID.randomUUID().toString()
        if (demo) { val file = File(getApplication<Application>().cacheDir, "$id.jpg"); file.writeBytes(bytes); return file.absolutePath }
        // The photo is kept in the vault folder and queued for upload under
        // fieldReports/<reportId>/<uid>/, a path listen's reconciliation recognises. The returned
        // value is the Storage path; in demo it is the local file path.
        val file = File(vault!!.directory, "$id.jpg"); file.writeBytes(bytes)
        val path = "fieldReports/$reportId/${session!!.uid}/$id.jpg"
        queue(path, emptyMap(), file.absolutePath)
        return path
    }
    suspend fun uploadEquipmentPhoto(itemId: String, bytes: ByteArray): String {
        // Uploads at once instead of queuing, so it needs a connection and rechecks the account
        // afterwards.
        if (demo || !online) throw IllegalStateException("Connectez-vous pour ajouter une photo au matériel partagé.")
        val userId = session?.uid ?: throw IllegalStateException("Reconnectez-vous.")
        val path = "vehicleEquipmentPhotos/$itemId/$userId/${UUID.randomUUID()}.jpg"
        FirebaseStorage.getInstance().reference.child(path)
            .putBytes(bytes, StorageMetadata.Builder().setContentType("image/jpeg").build()).await()
        if (session?.uid != userId) throw IllegalStateException("Le compte a changé.")
        return path
    }
    fun attachMaterialImage(bytes: ByteArray): String {
        val id = UUID.randomUUID().toString()
        if (demo) { val file = File(getApplication<Application>().cacheDir, "$id.jpg"); file.writeBytes(bytes); return file.absolutePath }
        // Same queued-upload pattern as attachImage, under the user's material folder.
        val file = File(vault!!.directory, "$id.jpg"); file.writeBytes(bytes)
        val path = "material/${session!!.uid}/$id.jpg"
        queue(path, emptyMap(), file.absolutePath); return path
    }
    /**
     * Gives the local file for a Storage path while its upload is still queued; after upload, sync
     * deletes the file and this returns null.
     */
    fun mediaFile(path: String): File? = pending.firstOrNull { it.target == path }?.file?.let(::File)
    /**
     * Demo only: the file must be a certificate template that keeps what the current one requires;
     * it then takes the current one's place.
     */
    fun importDemoCertificate(input: InputStream) {
        check(demo) { "L’import de modèle local est réservé à la démonstration." }
        val templates = data["reportTemplates"].orEmpty()
        val current = templates.firstOrNull { it.text("id") == LocalCertificate.id } ?: LocalCertificate.default(getApplication())
        val imported = LocalCertificate.readImport(input, current)
        data["reportTemplates"] = templates.filterNot { it.text("id") == LocalCertificate.id } + imported
        notice = "Modèle « ${imported.text("name")} » importé."
    }
    override fun onCleared() { clearAccount(); auth.removeAuthStateListener(authListener); connectivity.unregisterNetworkCallback(connectivityCallback); super.onCleared() }
}

const val serviceKindId = "service-kind"
const val pelletService = "Entretien + ramonage · Poêle à granulés"
const val woodService = "Ramonage · Poêle à bois"

/**
 * The options must be exactly these two labels, in any order; a third option or a duplicate means
 * the module is not treated as the service choice.
 */
fun isServiceKind(module: Map<String, Any?>) =
    module.text("id") == serviceKindId && module.text("type") == "choice" &&
        (module["options"] as? List<*>)?.let { it.size == 2 && it.toSet() == setOf(pelletService, woodService) } == true

// Pellet-only and wood-only modules apply only to the matching intervention type.
fun serviceModuleApplies(id: String, choice: String) = when {
    // The meter-hours module counts as pellet-only.
    id == "meter-hours" || id.startsWith("operation-pellet-") ->
        choice == pelletService
    id.startsWith("operation-wood-") -> choice == woodService
    else -> true
}

fun isInstallationStatus(module: Map<String, Any?>) =
    module.text("id") == "installation-status" && module.text("type") == "choice" &&
        (module["options"] as? List<*>)?.let { it.size == 2 && it.toSet() == setOf("En norme", "Hors norme") } == true

fun isInstallationFinding(module: Map<String, Any?>) =
    module.text("id").startsWith("defect-") && module.text("type") == "checkbox" &&
        !module.flag("required")

internal fun validateAnswers(
    modules: List<Map<String, Any?>>,
    values: Map<String, Any?>,
    media: Map<String, Any?>,
    complete: Boolean = true,
    allowEmptyPricing: Boolean = false
) {
    // Every answer and media key must name a module id, so answers left from a removed module make
    // the whole report fail.
    val ids = modules.map { it.text("id") }.toSet()
    require((values.keys + media.keys).all { it in ids }) {
        "Un champ du rapport n’existe plus dans le modèle."
    }
    val hasServiceKind = modules.any(::isServiceKind)
    val service = values.text(serviceKindId).trim()
    // Drafts (complete = false) may leave the intervention type unset.
    require(
        !complete || !hasServiceKind ||
            service == pelletService || service == woodService
    ) { "Choisissez le type d’intervention." }
    val hasInstallationStatus = modules.any(::isInstallationStatus)
    // If a defect checkbox is "true" and the status is "En norme", the report fails. If the status
    // is "Hors norme" while defect modules exist but none is checked, it also fails. With no
    // defect modules, "Hors norme" alone passes.
    if (complete && hasInstallationStatus) {
        val findings = modules.filter(::isInstallationFinding)
        val hasFindings = findings.any { values.text(it.text("id")).trim() == "true" }
        val selectedStatus = values.text("installation-status").trim()
        require(!hasFindings || selectedStatus == "Hors norme") {
            "Choisissez « Hors norme » ou corrigez les écarts cochés."
        }
        require(
            selectedStatus != "Hors norme" || findings.isEmpty() || hasFindings
        ) { "Choisissez au moins un point hors norme constaté." }
    }
    modules.forEach { m ->
        val id = m.text("id")
        val type = m.text("type")
        val value = values.text(id).trim()
        val mediaValues = media[id] as? List<*> ?: emptyList<Any>()
        val applies = !hasServiceKind || serviceModuleApplies(id, service)
        // In a finished report, modules for the other intervention type must be empty. In a draft
        // their leftover answers are tolerated and skipped.
        if (!applies) {
            require(
                !complete || (value.isEmpty() && mediaValues.isEmpty())
            ) {
                "Réponse hors intervention : ${m.text("label")}."
            }
            return@forEach
        }
        // Photo and signature modules take only attachments and never a text value; headings take
        // neither.
        val accepted = type in listOf("photo", "signature")
        val label = m.text("label", id)
        require(mediaValues.isEmpty() || accepted) {
            "Pièce jointe interdite : $label"
        }
        require(value.isEmpty() || (!accepted && type != "heading")) {
            "Réponse incorrecte : $label"
        }
        val maxMedia = if (type == "signature") {
            1
        } else {
            10
        }
        require(mediaValues.size <= maxMedia) { "Trop de pièces jointes : $label" }
        // Required media modules are judged by their attachments and other modules by their text,
        // and allowEmptyPricing waives required pricing.
        val requiredEmpty = complete && m.flag("required") &&
            type != "heading" &&
            !(allowEmptyPricing && type == "pricing") &&
            if (accepted) mediaValues.isEmpty() else value.isEmpty()
        require(!requiredEmpty) { "Complétez : $label" }
        // An empty optional answer needs no further checks.
        if (value.isEmpty()) return@forEach
        // Pricing is checked by validPrices first and then still falls to the length limit in the
        // else branch below.
        if (type == "pricing") require(
            validPrices(value, complete, m.flag("required") && !allowEmptyPricing)
        ) { "Vérifiez les tarifs : $label" }
        // Numbers accept a decimal comma, so "3,5" becomes 3.5. NaN and infinity are rejected.
        // When a status module exists, meter-hours must also be plain digits, so "1e3" parses but
        // fails.
        val valid = when (type) {
            "choice" -> (m["options"] as? List<*>)?.contains(value) == true
            "number" -> value.replace(',', '.').toDoubleOrNull()
                ?.isFinite() == true &&
                (!hasInstallationStatus || m.text("id") != "meter-hours" ||
                    value.matches(Regex("[0-9]+([.,][0-9]+)?")))

            "date" -> validDay(value)
            "table" -> runCatching {
                // Any parse or cast error inside runCatching makes the answer invalid rather than
                // throwing. Each row must have exactly one string cell per option.
                val rows = JSONArray(value)
                val width = (m["options"] as? List<*>)?.size ?: 0
                value.length <= 15_000 && rows.length() <= 100 &&
                    (0 until rows.length()).all { i ->
                        rows.getJSONArray(i).run {
                            length() == width && (0 until length()).all { j ->
                                get(j) is String && getString(j).length <= 500
                            }
                        }
                    } && (!complete || !m.flag("required") ||
                    (0 until rows.length()).any { i ->
                        rows.getJSONArray(i).run {
                            (0 until length()).any {
                            getString(it).isNotBlank()
                            }
                        } })
            }.getOrDefault(false)
            "materials" -> runCatching {
                // Each material needs a trimmed name of 1 to 200 characters and a numeric quantity
                // above 0 and at most 10,000.
                val rows = JSONArray(value)
                rows.length() <= 50 &&
                    (!complete || !m.flag("required") || rows.length() > 0) &&
                    (0 until rows.length()).all {
                    rows.getJSONObject(it).run {
                        val quantity = get("quantity") as? Number
                        getString("name").trim().length in 1..200 &&
                            quantity != null && quantity.toDouble() > 0 &&
                            quantity.toDouble() <= 10_000.0
                    }
                }
            }.getOrDefault(false)
            "checkbox" -> value in listOf("true", "false")
            else -> value.length <= 15_000
        }
        require(valid) { "Réponse invalide : $label" }
    }
}
