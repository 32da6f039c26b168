/*
 * Two Compose screens for field work. SiteMapScreen loads sites for a chosen date range, either
 * from demo data or from the server call getMapSites, then asks locateSiteAddresses for
 * coordinates in small batches and merges them into a map keyed by address. Sites are filtered by
 * search text and period, and those with coordinates go to LocalMap. LocalMap draws them in a
 * WebView that shows a bundled page and receives the data through window.updateSites.
 * ResourcesScreen lists vehicles or documents from store.data; documents can be downloaded and
 * shared, and every item can be deleted.
 */
package com.norvibex.apprapport

import android.annotation.SuppressLint
import android.app.Activity
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebViewAssetLoader
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

@Composable fun SiteMapScreen(store: TerrainStore, agenda: GoogleAgenda, activity: Activity) {
    // The default range runs from the start of last year to the end of next year. The check at the
    // Action call compares these as plain strings, which only orders dates correctly while both
    // stay in yyyy-MM-dd form.
    var from by rememberSaveable { mutableStateOf("${LocalDate.now().year - 1}-01-01") }
    var to by rememberSaveable { mutableStateOf("${LocalDate.now().year + 1}-12-31") }
    // Loaded sites and points use remember rather than rememberSaveable, so they are lost when the
    // activity is recreated and must be fetched again.
    var sites by remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    var points by remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    var busy by remember { mutableStateOf(false) }
    var warnings by remember { mutableStateOf("") }
    var search by rememberSaveable { mutableStateOf("") }; var period by rememberSaveable { mutableStateOf("all") }
    // With "past", a site is kept when its endDate is before today(); with "future", when it is
    // today or later. The search is run against the title and address joined together.
    val filtered = sites.filter { (period == "all" || if (period == "past") it.text("endDate") < today() else it.text("endDate") >= today()) && searchKey(it.text("title") + " " + it.text("address")).contains(searchKey(search)) }
    PageColumn {
        Text("Chantiers passés et à venir, sur la période choisie.")
        ActionGroup { DateField("Du", from) { from = it }; DateField("Au", to) { to = it } }
        Action(if (busy) "Localisation…" else "Afficher les chantiers", !busy && to >= from) {
            // All results are cleared before loading so that old sites never appear alongside new
            // ones, and finally resets busy even when a call throws.
            store.launch { busy = true; sites = emptyList(); points = emptyMap(); warnings = ""; try {
                if (store.demo) { sites = DemoData.sites; points = DemoData.points } else {
                    val params = mutableMapOf<String, Any?>("from" to from, "to" to to)
                    // This assumes a session exists. The calendar token is sent only for roles
                    // other than interim, and only when calendars are selected.
                    if (store.session!!.role != "interim" && agenda.selected.isNotEmpty()) {
                        params["accessToken"] = agenda.token(activity); params["calendarId"] = agenda.selected
                    }
                    val result = store.call("getMapSites", params)
                    // Each warning becomes one line of text, and a missing list gives an empty
                    // string. Blank addresses are then dropped and duplicates removed before
                    // batching, so 7 distinct addresses lead to 3 calls of 3, 3 and 1. Points are
                    // updated after each call, so the map fills in step by step, and a later batch
                    // overwrites earlier keys.
                    sites = rows(result, "sites"); warnings = (result["warnings"] as? List<*>)?.joinToString("\n").orEmpty()
                    // Addresses are geocoded three at a time
                    sites.map { it.text("address") }.filter(String::isNotBlank).distinct().chunked(3).forEach { group ->
                        points = points + row(store.call("locateSiteAddresses", mapOf("addresses" to group)), "points")
                    }
                }
            } finally { busy = false } }
        }
        OutlinedTextField(search, { search = it }, Modifier.fillMaxWidth(), label = { Text("Rechercher") })
        SelectField("Période", period, listOf("all" to "Tous", "past" to "Passés", "future" to "À venir")) { period = it }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth()); if (warnings.isNotBlank()) Text(warnings)
        // A site is matched to a point by its exact address text. Sites without a point are left
        // off the map. Point fields override site fields of the same name, and a computed past
        // flag is added.
        val located = filtered.mapNotNull { site -> val point = row(points, site.text("address")); if (point.isEmpty()) null else site + point + ("past" to (site.text("endDate") < today())) }
        LocalMap(located)
        Text("${filtered.size} chantiers · ${located.size} localisés")
        filtered.forEach { site -> TerrainCard { Text(site.text("title"), style = MaterialTheme.typography.titleLarge); Text(site.text("date")); Text(site.text("address")); TextButton(onClick = { openUrl(activity, "geo:0,0?q=" + encode(site.text("address"))) }) { Text("Ouvrir dans Maps") } } }
    }
}

@SuppressLint("SetJavaScriptEnabled") @Composable fun LocalMap(rows: List<Map<String, Any?>>) {
    // The rows are serialised again on every recomposition, and this string is what the update
    // block pushes.
    val json = JSONArray(rows.map { JSONObject(it) }).toString(); var webView by remember { mutableStateOf<WebView?>(null) }
    // rememberUpdatedState lets onPageFinished, whose client is built only once in the factory,
    // read the latest rows rather than those present when the view was created.
    val currentJson by rememberUpdatedState(json); var failed by remember { mutableStateOf(false) }
    // Retry clears failed, which brings the AndroidView back and so creates a fresh WebView.
    if (failed) TerrainCard { Text("La carte n’a pas pu s’afficher. La liste des chantiers reste disponible."); Action("Réessayer la carte") { failed = false } } else AndroidView({ context ->
        val assetLoader = WebViewAssetLoader.Builder().addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context)).build()
        WebView(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // JavaScript is needed by the map page. File and content access are turned off because
            // the assets are served through the asset loader.
            settings.javaScriptEnabled = true; settings.allowFileAccess = false; settings.allowContentAccess = false; settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            webViewClient = object : WebViewClient() {
                // The loader returns null for paths it does not handle, and the WebView then loads
                // those normally.
                override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest) = assetLoader.shouldInterceptRequest(request.url)
                // Only the bundled map page is allowed to load inside the view
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest) = request.url.host != "appassets.androidplatform.net"
                // This first push happens once the page has loaded. Later pushes in the update
                // block check that updateSites exists, because they can run before the page has
                // finished.
                override fun onPageFinished(view: WebView, url: String) { view.evaluateJavascript("window.updateSites(${currentJson})", null) }
                // Returning true keeps the app alive after the renderer dies. That WebView can no
                // longer be used, so failed replaces it with the fallback card.
                override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail) = true.also { failed = true }
            }
            loadUrl("https://appassets.androidplatform.net/assets/map/index.html"); webView = this
        }
    }, Modifier.fillMaxWidth().height(420.dp), onRelease = { it.destroy(); webView = null }) { view -> view.evaluateJavascript("window.updateSites && window.updateSites(${json})", null) }
}

@Composable fun ResourcesScreen(store: TerrainStore) {
    var type by rememberSaveable { mutableStateOf("vehicles") }; val context = LocalContext.current
    PageColumn {
        SelectField("Ressources", type, listOf("vehicles" to "Véhicules", "documents" to "Documents")) { type = it }
        // type is used directly as the key into store.data, and a missing key gives an empty list.
        val list = store.data[type].orEmpty(); if (list.isEmpty()) EmptyState("Aucun élément disponible.")
        list.forEach { item -> TerrainCard {
            // The name falls back to the title when it is missing.
            Text(item.text("name", item.text("title")), style = MaterialTheme.typography.titleLarge)
            if (type == "vehicles") { Text("${item.text("plate")} · ${item.text("model")}"); Text("${item.number("mileage")} km"); Text(item.text("notes")) } else Action("Ouvrir / partager") {
                // The downloaded payload is written to a file and then shared, with
                // application/octet-stream used when no contentType is given.
                store.launch { val payload = store.call("downloadDocument", mapOf("id" to item.text("id"))); val file = exportFile(context, payload); shareFile(context, file, payload.text("contentType", "application/octet-stream")) }
            }
            // The selected type is passed as the collection name, so the delete button applies to
            // both vehicles and documents.
            DeleteButton(store, type, item.text("id")) } }
    }
}
