/*
 * Connects the signed-in account to read-only Google Calendar access, lists the calendars it can
 * read, and loads 35 days of events from the chosen day into Compose state. GoogleAgenda keeps two
 * preferences per account: whether the agenda was enabled, and which calendar was selected. Each
 * asynchronous step captures the account uid and a request counter, and drops its result if the
 * session or the counter has changed by the time it returns. For the "interim" role, restore,
 * connect and load read a supervisor agenda through store.call instead. Top-level helpers sign in
 * through Credential Manager, page through the Calendar REST API, parse event times, and merge
 * calendar events with local interventions.
 */
package com.norvibex.apprapport

import android.accounts.Account
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.GoogleAuthProvider
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONObject

class GoogleAgenda(private val context: Context, private val store: TerrainStore) {
    var calendars by mutableStateOf<List<Map<String, Any?>>>(emptyList()); private set
    var events by mutableStateOf<List<Map<String, Any?>>>(emptyList()); private set
    var selected by mutableStateOf(""); private set
    var day by mutableStateOf(today())
    var error by mutableStateOf("")
    var busy by mutableStateOf(false); private set
    var connected by mutableStateOf(false); private set
    var supervisor by mutableStateOf(""); private set
    private var accessToken = ""
    private val prefs = context.getSharedPreferences("calendar-selection", Context.MODE_PRIVATE)
    private var accountUid = ""
    /**
     * Generation counter raised by reset, select, load and loadSupervisor. A pending response is
     * applied only if the value it captured still equals this counter.
     */
    private var requestNumber = 0

    fun reset() {
        // Bumping the counter first makes any load still in flight discard its result instead of
        // writing into the new account's state.
        requestNumber++
        accountUid = store.session?.uid.orEmpty()
        accessToken = ""
        calendars = emptyList()
        events = emptyList()
        connected = false
        busy = false
        error = ""
        supervisor = ""
        // The selection is restored from the key "selected:<uid>", so each account on the device
        // keeps its own calendar choice.
        selected = prefs.getString("selected:$accountUid", "").orEmpty()
    }

    suspend fun restore(activity: Activity) {
        // The session uid differs from the one captured at the last reset, so state from the
        // previous account is cleared.
        if (accountUid != store.session?.uid) reset()
        if (store.demo) {
            calendars = listOf(mapOf("id" to "demo", "summary" to "Camille · Démonstration"))
            selected = "demo"
            events = DemoData.events()
            connected = true
            return
        }
        if (store.session?.role == "interim") { loadSupervisor(); return }
        // Silent reconnection runs only if this account enabled the agenda before. The empty
        // lambda is never called, because a non-interactive connect sets an error instead of
        // asking for consent.
        if (prefs.getBoolean("enabled:$accountUid", false)) connect(activity, false) {}
    }

    /**
     * When interactive and Google needs consent, the PendingIntent goes to resolve. The caller
     * must launch it and pass the returned Intent to resolution.
     */
    suspend fun connect(activity: Activity, interactive: Boolean = true, resolve: (PendingIntent) -> Unit) {
        if (store.session?.role == "interim") { loadSupervisor(); return }
        if (store.demo) { restore(activity); return }
        if (accountUid != store.session?.uid) reset()
        busy = true; error = ""; accessToken = ""
        val user = accountUid
        try {
            if (!store.online) throw IllegalStateException("Connexion nécessaire pour actualiser l’agenda.")
            val email = store.auth.currentUser?.email ?: throw IllegalStateException("Reconnectez votre compte Google.")
            val request = AuthorizationRequest.builder()
                .setAccount(Account(email, "com.google"))
                .setRequestedScopes(listOf(Scope("https://www.googleapis.com/auth/calendar.readonly")))
                .build()
            val result = Identity.getAuthorizationClient(activity)
                .authorize(request).await()
            // The session changed while awaiting authorization, so the result is dropped; finally
            // still clears busy.
            if (user != store.session?.uid) return
            if (result.hasResolution()) {
                // A resolution means the user must grant the calendar scope first.
                if (interactive) resolve(result.pendingIntent!!) else error = "Confirmez l’accès Google Agenda pour le reconnecter."
                return
            }
            accept(result.accessToken.orEmpty(), user)
        } catch (e: Exception) {
            // This also catches failures from accept, such as an empty token or an HTTP error
            // while listing calendars.
            if (user == store.session?.uid) error = e.localizedMessage ?: "Connexion Agenda impossible."
        } finally {
            busy = false
        }
    }

    suspend fun resolution(activity: Activity, intent: Intent?) {
        val user = accountUid
        // An empty uid, or a session switch since the consent screen opened, makes the returned
        // intent irrelevant.
        if (user != store.session?.uid || user.isEmpty()) return
        try {
            val token = Identity.getAuthorizationClient(activity)
                .getAuthorizationResultFromIntent(intent).accessToken.orEmpty()
            accept(token, user)
        } catch (e: Exception) {
            error = e.localizedMessage ?: "Autorisation annulée."
        }
    }

    /**
     * The token is stored only after the calendar list succeeds with it, so accessToken never
     * holds a token that failed that request.
     */
    private suspend fun accept(token: String, user: String) {
        if (token.isEmpty())
            throw IllegalStateException("Google n’a pas fourni l’accès à l’agenda.")
        val list = googlePages(
            "users/me/calendarList",
            token,
            mapOf("minAccessRole" to "reader")
        )
        if (user != store.session?.uid) return
        accessToken = token
        calendars = list
        connected = true
        prefs.edit().putBoolean("enabled:$user", true).apply()
        // A saved calendar id that no longer appears in the list is cleared.
        if (list.none { text(it, "id") == selected }) selected = ""
        // With exactly one calendar, it is selected automatically. With several calendars and no
        // saved choice, nothing loads until the user selects one.
        if (selected.isEmpty() && list.size == 1) select(text(list[0], "id"))
        else if (selected.isNotEmpty()) load()
    }

    /**
     * Runs a silent connect, then returns the token. Because connect reports failures only through
     * error, an empty token here is turned into an exception.
     */
    suspend fun token(activity: Activity) = connect(activity, false) {}.let {
        accessToken.ifEmpty { throw IllegalStateException("Connectez Google Agenda.") }
    }

    suspend fun select(id: String) {
        requestNumber++
        selected = id; events = emptyList()
        prefs.edit().putString("selected:$accountUid", id).apply()
        load()
    }

    suspend fun load() {
        if (store.demo) { events = DemoData.events(); return }
        if (store.session?.role == "interim") { loadSupervisor(); return }
        if (selected.isEmpty() || accessToken.isEmpty()) return
        // Example: select raises the counter from 3 to 4, then this line makes it 5. An older load
        // holding 3 finds a mismatch and discards its events.
        val request = ++requestNumber
        val user = accountUid
        val calendarId = selected
        busy = true; error = ""
        try {
            // day must be an ISO date such as yyyy-MM-dd; a parse failure is caught below. The
            // window runs from Paris midnight of that day to Paris midnight 35 days later.
            val start = LocalDate.parse(day).atStartOfDay(ZoneId.of("Europe/Paris"))
            // singleEvents expands recurring series into individual instances, which the Calendar
            // API requires before it accepts orderBy=startTime.
            val list = googlePages("calendars/${encode(calendarId)}/events", accessToken, mapOf(
                "timeMin" to start.toInstant().toString(),
                "timeMax" to start.plusDays(35).toInstant().toString(),
                "singleEvents" to "true",
                "orderBy" to "startTime"
            ))
            // Drop results of a superseded request or of another account
            if (request != requestNumber || user != store.session?.uid) return
            events = list.filter {
                text(it, "status") != "cancelled"
            }
            // A failure to share with the supervisor is reported but does not clear the events
            // already shown.
            val supervisorUpdate = runCatching { store.call("syncSupervisorAgenda", mapOf(
                "accessToken" to accessToken,
                "calendarId" to calendarId
            )) }
            supervisorUpdate.exceptionOrNull()?.let {
                error = "Agenda affiché ; partage au superviseur non actualisé : ${it.localizedMessage}"
            }
        } catch (e: Exception) {
            // Only the newest request reports its error or clears busy, so an older failure cannot
            // overwrite the state of a newer load.
            if (request == requestNumber) error = e.localizedMessage ?: "Chargement impossible."
        } finally {
            if (request == requestNumber) busy = false
        }
    }

    private suspend fun loadSupervisor() {
        val user = store.session?.uid ?: return
        val request = ++requestNumber
        busy = true
        try {
            val result = store.call("getSupervisorAgenda")
            if (user != store.session?.uid || request != requestNumber) return
            // For interim users, events come from the supervisor copy returned by the backend, not
            // from Google.
            events = rows(result, "events")
            connected = true
            supervisor = "Agenda de ${text(result, "supervisorName")} · Actualisé le ${text(result, "updatedAt")}"
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            if (user == store.session?.uid && request == requestNumber) {
                events = emptyList()
                connected = false
                error = e.localizedMessage.orEmpty()
            }
        } finally { if (request == requestNumber) busy = false }
    }
}

/**
 * Gets a Google ID token through Credential Manager and signs in to Firebase with it.
 * store.loading is cleared in finally, even on failure or cancellation.
 */
suspend fun googleLogin(activity: Activity, store: TerrainStore) {
    store.loading = true
    try {
        val option = GetSignInWithGoogleOption.Builder(activity.getString(R.string.default_web_client_id)).build()
        val manager = CredentialManager.create(activity)
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        val response = try {
            manager.getCredential(activity, request)
        } catch (_: NoCredentialException) {
            // No Google account on the device surfaces as a message asking the user to add one in
            // settings.
            throw IllegalStateException("Ajoutez votre compte Google dans les paramètres de la tablette, puis réessayez.")
        }
        val credential = GoogleIdTokenCredential.createFrom(response.credential.data)
        store.auth.signInWithCredential(GoogleAuthProvider.getCredential(credential.idToken, null)).await()
    } finally {
        store.loading = false
    }
}

/**
 * URLEncoder uses form encoding, which turns a space into "+". Replacing it gives %20: "a b"
 * becomes "a+b", then "a%20b". A literal "+" was already encoded as %2B, so it is unaffected.
 */
fun encode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

/**
 * Runs on the IO dispatcher and keeps requesting pages until the response has no nextPageToken,
 * concatenating each page's "items".
 */
suspend fun googlePages(path: String, token: String, params: Map<String, String>): List<Row> = withContext(Dispatchers.IO) {
    val rows = mutableListOf<Row>()
    var page = ""
    do {
        // Each page asks for up to 250 results; pageToken is added only after the first page.
        val query = (params + mapOf("maxResults" to "250") + if (page.isEmpty()) emptyMap() else mapOf("pageToken" to page)).entries.joinToString("&") { "${encode(it.key)}=${encode(it.value)}" }
        val connection = URL("https://www.googleapis.com/calendar/v3/$path?$query").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 20000
            connection.readTimeout = 30000
            connection.setRequestProperty("Authorization", "Bearer $token")
            // A 401 usually means the access token has expired, so the message asks the user to
            // refresh the connection. Other non-2xx codes include the status in the message.
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException(if (connection.responseCode == 401) "Actualisez la connexion Google Agenda." else "Google Agenda est indisponible (${connection.responseCode}).")
            }
            val result = toRow(JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }))
            rows += rows(result, "items")
            page = text(result, "nextPageToken")
        } finally {
            // The connection is closed on every path, including after an error response.
            connection.disconnect()
        }
    } while (page.isNotEmpty())
    rows
}

/**
 * Timed events carry dateTime with an offset. All-day events carry only date, which is taken as
 * Paris midnight. Anything unparsable yields null.
 */
fun eventInstant(row: Row, key: String): Instant? = runCatching {
    val time = row(row, key)
    val date = text(time, "dateTime")
    if (date.isNotEmpty()) OffsetDateTime.parse(date).toInstant()
    else LocalDate.parse(text(time, "date")).atStartOfDay(ZoneId.of("Europe/Paris")).toInstant()
}.getOrNull()

/**
 * Interim users see only agenda events. Other users also get local interventions whose status is
 * not "terminee" or "annulee", reshaped like calendar events. sortedBy places null start instants
 * first.
 */
fun teamAppointments(store: TerrainStore, agenda: GoogleAgenda): List<Map<String, Any?>> = (agenda.events + if (store.session?.role == "interim") emptyList<Row>() else store.data["interventions"].orEmpty().filter { text(it, "status") !in listOf("terminee", "annulee") }.mapNotNull { row ->
    runCatching {
        // Rows whose date or startTime cannot be parsed are dropped by getOrNull.
        val start = LocalDateTime.parse("${text(row, "date")}T${text(row, "startTime")}").atZone(ZoneId.of("Europe/Paris"))
        // The "local:" prefix keeps these ids distinct from Google event ids. The end time is the
        // start plus duration in minutes, defaulting to 60.
        mapOf("id" to "local:${text(row, "id")}", "summary" to text(row(row, "client"), "companyName", text(row, "type", "Rendez-vous")), "location" to text(row, "address"), "start" to mapOf("dateTime" to start.toOffsetDateTime().toString()), "end" to mapOf("dateTime" to start.plusMinutes(number(row, "duration", 60).toLong()).toOffsetDateTime().toString()))
    }.getOrNull()
}).sortedBy { eventInstant(it, "start") }
