/*
 * Stand-in for the Firebase project behind the app (no registry serves Firebase Auth, Firestore or
 * Storage): its accounts, interim accesses, Firestore documents and Storage objects, read at first
 * use from stubs/stand-in-data.json and then kept in memory. Every write notifies the
 * watchers that the Firestore stand-in registers, on the main thread as the real SDK does.
 */
package standin

import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

object StandInProject {
    class StoredObject(val bytes: ByteArray, val contentType: String)

    private val json by lazy {
        JSONObject(StandInProject::class.java.getResourceAsStream("/stand-in-data.json")!!.bufferedReader().use { it.readText() })
    }
    /** Accounts by uid: uid, email, displayName and the token claims. */
    val accounts: Map<String, Map<String, Any?>> by lazy { rowsOf(json.getJSONArray("accounts")).associateBy { it["uid"].toString() } }
    /** Interim accesses: name, code and the uid of the account they open. */
    val interims: List<Map<String, Any?>> by lazy { rowsOf(json.getJSONArray("interims")) }
    /** Firestore documents by their full path ("collection/id/sub/id"). */
    val documents: MutableMap<String, Map<String, Any?>> by lazy {
        val out = linkedMapOf<String, Map<String, Any?>>()
        json.getJSONObject("documents").let { docs -> docs.keys().forEach { out[it] = value(docs.getJSONObject(it)) as Map<String, Any?> } }
        out
    }
    /** Storage objects by path; "text" holds plain text, "base64" binary content. */
    val objects: MutableMap<String, StoredObject> by lazy {
        val out = linkedMapOf<String, StoredObject>()
        json.getJSONObject("objects").let { objs ->
            objs.keys().forEach { path ->
                val o = objs.getJSONObject(path)
                val bytes = if (o.has("base64")) Base64.decode(o.getString("base64"), Base64.DEFAULT) else o.optString("text").toByteArray()
                out[path] = StoredObject(bytes, o.optString("contentType", "application/octet-stream"))
            }
        }
        out
    }
    private val watchers = mutableListOf<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    fun watch(watcher: () -> Unit): () -> Unit { watchers += watcher; return { watchers -= watcher } }

    fun write(path: String, data: Map<String, Any?>?) {
        if (data == null) documents.remove(path) else documents[path] = data
        main.post { watchers.toList().forEach { it() } }
    }

    /** Documents directly in a collection (not in its subcollections), as (path, data) pairs. */
    fun collection(path: String): List<Pair<String, Map<String, Any?>>> =
        documents.filterKeys { it.startsWith("$path/") && '/' !in it.removePrefix("$path/") }.toList()

    fun rowsOf(array: JSONArray): List<Map<String, Any?>> = List(array.length()) { value(array.get(it)) as Map<String, Any?> }

    @Suppress("UNCHECKED_CAST")
    fun value(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { value(v.get(it)) }
        is JSONArray -> List(v.length()) { value(v.get(it)) }
        JSONObject.NULL -> null
        // "@today", "@today+3" or "@today-1", optionally followed by a time ("@today+1T09:00:00+01:00"):
        // dates relative to the day the data is read, so the agenda always has something to show.
        is String -> Regex("@today([+-][0-9]+)?(T.*)?").matchEntire(v)?.let { m ->
            LocalDate.now(ZoneId.of("Europe/Paris")).plusDays(m.groupValues[1].ifEmpty { "0" }.toLong()).toString() + m.groupValues[2]
        } ?: v
        else -> v
    }
}
