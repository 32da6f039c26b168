package com.norvibex.apprapport

import android.app.Activity
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.NoCredentialException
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

suspend fun googleLogin(activity: Activity, store: TerrainStore) {
    store.setLoading(true)
    try {
        val option = GetSignInWithGoogleOption.Builder(activity.getString(R.string.default_web_client_id)).build()
        val manager = CredentialManager.create(activity)
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        val response = try {
            manager.getCredential(activity, request)
        } catch (_: NoCredentialException) {
            // No credential here means the device has no Google account, so the user is told to
            // add one in settings.
            throw IllegalStateException("Ajoutez votre compte Google dans les paramètres de la tablette, puis réessayez.")
        }
        val credential = GoogleIdTokenCredential.createFrom(response.credential.data)
        store.auth.signInWithCredential(GoogleAuthProvider.getCredential(credential.idToken, null)).await()
    } finally {
        // Loading is cleared even when sign-in fails or is cancelled.
        store.setLoading(false)
    }
}

/**
 * URLEncoder form-encodes spaces as "+"; switching them to %20 keeps them spaces in the query. A
 * literal "+" is already %2B.
 */
fun encode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

suspend fun googlePages(path: String, token: String, params: Map<String, String>): List<Row> = withContext(Dispatchers.IO) {
    val rows = mutableListOf<Row>()
    var page = ""
    do {
        // Later maps win on equal keys, so maxResults is always 250. pageToken is sent only after
        // the first page.
        val query = (params + mapOf("maxResults" to "250") + if (page.isEmpty()) emptyMap() else mapOf("pageToken" to page)).entries.joinToString("&") { "${encode(it.key)}=${encode(it.value)}" }
        val connection = URL("https://www.googleapis.com/calendar/v3/$path?$query").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 20000
            connection.readTimeout = 30000
            connection.setRequestProperty("Authorization", "Bearer $token")
            // A 401 gets its own message asking the user to reconnect.
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException(if (connection.responseCode == 401) "Actualisez la connexion Google Agenda." else "Google Agenda est indisponible (${connection.responseCode}).")
            }
            val result = toRow(JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }))
            rows += rows(result, "items")
            // The loop stops once the token is empty.
            page = text(result, "nextPageToken")
        } finally {
            connection.disconnect()
        }
    } while (page.isNotEmpty())
    rows
}

/**
 * All-day events carry only "date" and start at midnight Paris time. Unparseable times give null.
 */
fun eventInstant(row: Row, key: String): Instant? = runCatching {
    val time = row(row, key)
    val date = text(time, "dateTime")
    if (date.isNotEmpty()) OffsetDateTime.parse(date).toInstant()
    else LocalDate.parse(text(time, "date")).atStartOfDay(ZoneId.of("Europe/Paris")).toInstant()
}.getOrNull()

/**
 * The interim role sees no local interventions. Sorting puts events whose start is null first.
 */
fun teamAppointments(store: TerrainStore, agenda: GoogleAgenda): List<Map<String, Any?>> = (agenda.events + if (store.session?.role == "interim") emptyList<Row>() else store.data["interventions"].orEmpty().filter { text(it, "status") !in listOf("terminee", "annulee") }.mapNotNull { row ->
    runCatching {
        // Interventions with an unparseable date or time are dropped.
        val start = LocalDateTime.parse("${text(row, "date")}T${text(row, "startTime")}").atZone(ZoneId.of("Europe/Paris"))
        // Example: 09:30 with no duration ends at 10:30. The "local:" prefix keeps these ids apart
        // from agenda ids.
        mapOf("id" to "local:${text(row, "id")}", "summary" to text(row(row, "client"), "companyName", text(row, "type", "Rendez-vous")), "location" to text(row, "address"), "start" to mapOf("dateTime" to start.toOffsetDateTime().toString()), "end" to mapOf("dateTime" to start.plusMinutes(number(row, "duration", 60)).toOffsetDateTime().toString()))
    }.getOrNull()
}).sortedBy { eventInstant(it, "start") }
