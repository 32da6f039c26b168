/*
 * Stand-in for the app's own callable backend (Cloud Functions, region europe-west1), a server that
 * can't be had here: one handler per callable the app calls, run as the signed-in account on the
 * stand-in project data, so that results reach the app through its Firestore listeners. The
 * e-mail service, the SumUp billing, geocoding and the PDF renderer behind it are plain stand-ins:
 * mail is recorded, payments stay unpaid, addresses come from the data file's points and the PDF
 * is a plain text page of the report's values.
 */
package standin

import android.util.Base64
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.FirebaseFunctionsException.Code
import com.norvibex.apprapport.initialReportValues
import com.norvibex.apprapport.number
import com.norvibex.apprapport.priceAmounts
import com.norvibex.apprapport.readPrices
import com.norvibex.apprapport.row
import com.norvibex.apprapport.searchKey
import com.norvibex.apprapport.text
import com.norvibex.apprapport.today
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.util.UUID

private typealias Data = Map<String, Any?>

object Backend {
    /** A handler gets the caller's uid (null when signed out) and the call's data. */
    val handlers: Map<String, (String?, Data) -> Any?> = mapOf(
        "temporarySignIn" to { _, data ->
            val access = StandInProject.interims.firstOrNull { key(it.text("name")) == key(data.text("name")) && it.text("code") == data.text("code") }
                ?: fail(Code.PERMISSION_DENIED, "Nom ou code d’accès incorrect.")
            val token = UUID.randomUUID().toString()
            FirebaseAuth.issuedTokens[token] = access.text("uid")
            mapOf("token" to token)
        },
        "registerDevice" to { uid, data -> val me = caller(uid); StandInProject.write("devices/${data.text("token").ifBlank { fail(Code.INVALID_ARGUMENT, "Jeton manquant.") }}", mapOf("ownerId" to me.uid, "platform" to data["platform"])); ok },
        "createFieldReport" to { uid, data -> createFieldReport(caller(uid), data) },
        "saveFieldReport" to { uid, data -> saveFieldReport(caller(uid), data) },
        "deleteEntity" to { uid, data -> deleteEntity(caller(uid), data.text("collection"), data.text("id")) },
        "exportFieldReport" to { uid, data ->
            val report = ownReport(caller(uid), data.text("id"))
            val values = (data["preview"] as? Data)?.get("values") as? Data ?: report.row("values")
            mapOf("fileName" to "rapport-${report.text("date")}-${report.text("id").take(8)}.pdf", "contentType" to "application/pdf",
                "base64" to Base64.encodeToString(textPdf(reportLines(report, values)), Base64.NO_WRAP))
        },
        "searchReportClients" to { uid, data ->
            caller(uid)
            val query = key(data.text("query"))
            val matches = docs("clients").filter { c -> listOf("companyName", "codeClientEBP", "city").any { key(c.text(it)).contains(query) } }.sortedBy { key(it.text("companyName")) }
            val start = data.text("cursor").toIntOrNull() ?: 0
            val page = matches.drop(start).take(20)
            mapOf("clients" to page, "cursor" to (start + page.size).toString(), "hasMore" to (start + page.size < matches.size))
        },
        "getFieldReportEmailContext" to { uid, data ->
            val report = submittedReport(caller(uid), data.text("id"))
            val email = doc("clients/${report.text("clientId")}")?.text("email").orEmpty()
            mapOf("enabled" to email.isNotBlank(), "to" to email, "subject" to "Rapport d’intervention du ${report.text("date")}",
                "message" to "Bonjour,\n\nVeuillez trouver ci-joint le rapport de notre intervention du ${report.text("date")}.\n\nCordialement,\nAtelier Exemple")
        },
        "sendFieldReportEmail" to { uid, data ->
            val me = caller(uid); val report = submittedReport(me, data.text("id"))
            if (!data.text("to").matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) fail(Code.INVALID_ARGUMENT, "Adresse e-mail invalide.")
            StandInProject.write("mail/${data.text("requestId").ifBlank { UUID.randomUUID().toString() }}", mapOf("reportId" to report.text("id"), "to" to data.text("to"),
                "subject" to data.text("subject"), "message" to data.text("message"), "senderId" to me.uid, "createdAt" to now()))
            mapOf("ok" to true, "status" to "sent")
        },
        "prepareReportPayment" to { uid, data ->
            val report = submittedReport(caller(uid), data.text("id"))
            if (report["pricingOmitted"] == true) fail(Code.FAILED_PRECONDITION, "Ce rapport a été envoyé sans tarifs.")
            val modules = (report.row("template")["modules"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().filter { it["type"] == "pricing" }
            val cents = modules.sumOf { m -> readPrices(report.row("values").text(m["id"].toString())).sumOf { priceAmounts(it)?.third ?: 0L } }
            if (cents <= 0) fail(Code.FAILED_PRECONDITION, "Aucun montant à encaisser.")
            val foreignId = "rapport-${report.text("id")}-${UUID.randomUUID().toString().take(8)}"
            StandInProject.write("payments/$foreignId", mapOf("reportId" to report.text("id"), "amountCents" to cents, "status" to "pending", "createdAt" to now()))
            mapOf("amountCents" to cents, "affiliateKey" to doc("settings/sumup")?.text("affiliateKey").orEmpty(), "foreignId" to foreignId)
        },
        "verifyReportPayment" to { uid, data -> submittedReport(caller(uid), data.text("id")); mapOf("status" to "pending") },
        "getSupervisorAgenda" to { uid, _ ->
            val me = caller(uid); if (me.role != "interim") fail(Code.PERMISSION_DENIED, "Réservé aux intérimaires.")
            val supervisor = doc("temporaryUsers/${me.uid}")?.text("supervisorId").orEmpty()
            val agenda = doc("supervisorAgendas/$supervisor") ?: fail(Code.NOT_FOUND, "Le superviseur n’a pas encore partagé son agenda.")
            mapOf("events" to agenda["events"], "supervisorName" to doc("users/$supervisor")?.text("name").orEmpty(), "updatedAt" to agenda.text("updatedAt"))
        },
        "syncSupervisorAgenda" to { uid, data ->
            val me = caller(uid)
            val stored = doc("supervisorAgendas/${me.uid}").orEmpty()
            StandInProject.write("supervisorAgendas/${me.uid}", stored + mapOf("calendarId" to data.text("calendarId"), "updatedAt" to now()))
            ok
        },
        "getMapSites" to { uid, data ->
            val me = caller(uid)
            val sites = docs("interventions").filter { me.manager || (it["technicianIds"] as? List<*>)?.contains(me.uid) == true }
                .filter { it.text("date") >= data.text("from") && it.text("date") <= data.text("to") }
                .map { mapOf("id" to it.text("id"), "title" to it.row("client").text("companyName"), "address" to it.text("address"), "date" to it.text("date"), "endDate" to it.text("endDate").ifBlank { it.text("date") }) }
            mapOf("sites" to sites, "warnings" to emptyList<String>())
        },
        "locateSiteAddresses" to { uid, data ->
            caller(uid)
            val points = docs("geocoding")
            mapOf("points" to (data["addresses"] as? List<*>).orEmpty().map { it.toString() }.mapNotNull { address ->
                points.firstOrNull { key(it.text("address")) == key(address) }?.let { address to mapOf("latitude" to it["latitude"], "longitude" to it["longitude"]) }
            }.toMap())
        },
        "downloadDocument" to { uid, data ->
            if (!caller(uid).manager) fail(Code.PERMISSION_DENIED, "Réservé aux responsables.")
            val document = doc("documents/${data.text("id")}") ?: fail(Code.NOT_FOUND, "Document introuvable.")
            val stored = StandInProject.objects[document.text("storagePath")] ?: fail(Code.NOT_FOUND, "Fichier introuvable.")
            mapOf("fileName" to document.text("fileName"), "contentType" to stored.contentType, "base64" to Base64.encodeToString(stored.bytes, Base64.NO_WRAP))
        },
        "listStoveModels" to { uid, _ ->
            caller(uid)
            mapOf("models" to docs("stoveModels").map { model ->
                val glb = model.row("files").row("glb"); val stored = StandInProject.objects[glb.text("path")]
                if (stored == null) model else model + ("files" to mapOf("glb" to glb + mapOf("size" to stored.bytes.size, "sha256" to sha256(stored.bytes))))
            })
        },
        "markNotificationRead" to { uid, data ->
            val me = caller(uid); val path = "notifications/${data.text("id")}"
            val notification = doc(path)?.takeIf { it.text("userId") == me.uid } ?: fail(Code.NOT_FOUND, "Notification introuvable.")
            StandInProject.write(path, notification - "id" + mapOf("read" to true, "readAt" to now())); ok
        },
        "createMaterialRequest" to { uid, data ->
            val me = caller(uid); val id = data.text("operationId").ifBlank { fail(Code.INVALID_ARGUMENT, "Opération manquante.") }
            if (data.text("item").isBlank() || (data["quantity"] as? Number)?.toInt() !in 1..10_000) fail(Code.INVALID_ARGUMENT, "Demande incomplète.")
            if (doc("materialRequests/$id") == null) StandInProject.write("materialRequests/$id", data - "operationId" + mapOf("technicianId" to me.uid, "technicianName" to me.name, "status" to "envoyee", "createdAt" to now()))
            mapOf("id" to id)
        },
        "listVehicleEquipment" to { uid, data ->
            caller(uid)
            val vehicles = docs("vehicles").sortedBy { it.text("name") }
            val vehicleId = data.text("vehicleId").ifBlank { vehicles.firstOrNull()?.text("id").orEmpty() }
            mapOf("vehicles" to vehicles, "items" to docs("vehicleEquipment").filter { it.text("vehicleId") == vehicleId })
        },
        "saveVehicleEquipment" to { uid, data ->
            val me = caller(uid); val path = "vehicleEquipment/${data.text("id")}"; val stored = doc(path)
            val version = (data["version"] as? Number)?.toInt() ?: -1
            when {
                stored == null && (version != 0 || me.role !in listOf("admin", "technicien")) -> fail(Code.PERMISSION_DENIED, "Ajout non autorisé.")
                stored != null && !me.admin -> fail(Code.PERMISSION_DENIED, "Les corrections sont réservées aux admins.")
                stored != null && stored.number("version") != version -> fail(Code.FAILED_PRECONDITION, "Le matériel a changé entre-temps. Actualisez.")
            }
            if (doc("vehicles/${data.text("vehicleId")}") == null) fail(Code.INVALID_ARGUMENT, "Camion inconnu.")
            StandInProject.write(path, data.row("item") + mapOf("vehicleId" to data.text("vehicleId"), "version" to version + 1, "updatedBy" to me.uid, "updatedAt" to now()))
            mapOf("version" to version + 1)
        },
        "deleteVehicleEquipment" to { uid, data ->
            if (!caller(uid).admin) fail(Code.PERMISSION_DENIED, "Suppression réservée aux admins.")
            val path = "vehicleEquipment/${data.text("id")}"; val stored = doc(path) ?: fail(Code.NOT_FOUND, "Matériel introuvable.")
            if (stored.number("version") != (data["version"] as? Number)?.toInt()) fail(Code.FAILED_PRECONDITION, "Le matériel a changé entre-temps. Actualisez.")
            StandInProject.write(path, null); ok
        },
        "createLeaveRequest" to { uid, data ->
            val me = caller(uid); val id = data.text("operationId").ifBlank { fail(Code.INVALID_ARGUMENT, "Opération manquante.") }
            checkPeriod(data)
            if (doc("leaveRequests/$id") == null) StandInProject.write("leaveRequests/$id", data - "operationId" + mapOf("ownerId" to me.uid, "ownerName" to me.name, "status" to "pending", "createdAt" to now()))
            mapOf("id" to id)
        },
        "updateLeaveRequest" to { uid, data ->
            val me = caller(uid); val path = "leaveRequests/${data.text("id")}"; val stored = doc(path) ?: fail(Code.NOT_FOUND, "Demande introuvable.")
            if (!me.admin && (stored.text("ownerId") != me.uid || stored.text("status") != "pending")) fail(Code.PERMISSION_DENIED, "Demande non modifiable.")
            val request = data.row("request"); checkPeriod(request)
            StandInProject.write(path, stored - "id" + request.filterKeys { it in setOf("type", "startDate", "endDate", "comment") } + ("updatedAt" to now())); ok
        },
        "saveWorkHoursV2" to { uid, data -> saveWorkHours(caller(uid), data) },
        "listWorkHoursAssignments" to { uid, _ -> mapOf("assignments" to assignments(caller(uid))) },
        "getAssignedWorkHours" to { uid, data ->
            if (assignments(caller(uid)).none { it.text("ownerId") == data.text("ownerId") }) fail(Code.PERMISSION_DENIED, "Affectation indisponible.")
            mapOf("hours" to docs("workHours").filter { it.text("ownerId") == data.text("ownerId") && it.text("date") >= data.text("startDate") && it.text("date") <= data.text("endDate") })
        },
        "saveVmcRemark" to { uid, data ->
            val me = caller(uid)
            if (doc("vmcFolders/${data.text("folderId")}") == null) fail(Code.NOT_FOUND, "Dossier VMC introuvable.")
            if (data.text("text").isBlank() && (data["photos"] as? List<*>).isNullOrEmpty()) fail(Code.INVALID_ARGUMENT, "Remarque vide.")
            StandInProject.write("vmcRemarks/${UUID.randomUUID()}", data + mapOf("authorId" to me.uid, "authorName" to me.name, "createdAt" to now())); ok
        },
    )

    /** The signed-in caller, as its token claims describe it. */
    class Caller(val uid: String, val name: String, val role: String) {
        val admin get() = role == "admin"
        val manager get() = role in listOf("admin", "responsable")
    }

    private val ok = mapOf("ok" to true)

    // Throws the client's FirebaseFunctionsException directly, whereas a real callable server
    // raises an HttpsError that the Firebase client library hands to the app as this exception,
    // with the same code and message.
    fun fail(code: Code, message: String): Nothing = throw FirebaseFunctionsException(message, code)

    private fun caller(uid: String?): Caller {
        val account = uid?.let { StandInProject.accounts[it] } ?: fail(Code.UNAUTHENTICATED, "Connexion requise.")
        val claims = account.row("claims")
        if (claims["active"] != true) fail(Code.PERMISSION_DENIED, "Compte désactivé.")
        return Caller(account.text("uid"), account.text("displayName"), claims.text("role"))
    }

    private fun createFieldReport(me: Caller, data: Data): Data {
        val id = data.text("operationId").ifBlank { fail(Code.INVALID_ARGUMENT, "Opération manquante.") }
        if (doc("fieldReports/$id") != null) return mapOf("id" to id)
        val template = doc("reportTemplates/${data.text("templateId")}")?.takeIf { it.text("status") == "published" } ?: fail(Code.NOT_FOUND, "Modèle introuvable.")
        if (data.text("clientName").isBlank() || runCatching { LocalDate.parse(data.text("date")) }.isFailure) fail(Code.INVALID_ARGUMENT, "Vérifiez le client et la date.")
        val values = initialReportValues(template, data.text("clientName"), data.text("clientAddress"), data.text("date"), me.name)
        StandInProject.write("fieldReports/$id", mapOf("ownerId" to me.uid, "ownerName" to me.name, "clientName" to data.text("clientName"), "clientId" to data.text("clientId"),
            "workSiteId" to data.text("workSiteId"), "clientAddress" to data.text("clientAddress"), "date" to data.text("date"), "template" to template,
            "status" to "draft", "version" to 1, "values" to values, "media" to emptyMap<String, Any?>(), "createdAt" to now()))
        return mapOf("id" to id)
    }

    private fun saveFieldReport(me: Caller, data: Data): Data {
        val path = "fieldReports/${data.text("id")}"
        val stored = ownReport(me, data.text("id"))
        if (stored.text("status") != "draft") fail(Code.FAILED_PRECONDITION, "Rapport déjà envoyé.")
        if (stored.number("version") != (data["version"] as? Number)?.toInt()) fail(Code.FAILED_PRECONDITION, "Le rapport a été modifié ailleurs. Rechargez-le.")
        val status = data.text("status").takeIf { it in setOf("draft", "submitted") } ?: fail(Code.INVALID_ARGUMENT, "Statut invalide.")
        val answers = data.row("answers")
        StandInProject.write(path, stored - "id" + mapOf("values" to answers.row("values"), "media" to answers.row("media"), "status" to status,
            "version" to stored.number("version") + 1, "pricingOmitted" to (data["omitPricing"] == true), "updatedAt" to now()))
        return mapOf("version" to stored.number("version") + 1)
    }

    private fun deleteEntity(me: Caller, collection: String, id: String): Data {
        val stored = doc("$collection/$id") ?: fail(Code.NOT_FOUND, "Élément introuvable.")
        val allowed = when (collection) {
            "fieldReports" -> stored.text("ownerId") == me.uid && stored.text("status") == "draft"
            "materialRequests" -> me.admin || (stored.text("technicianId") == me.uid && stored.text("status") in listOf("envoyee", "en_attente"))
            "leaveRequests" -> me.admin || (stored.text("ownerId") == me.uid && stored.text("status") == "pending")
            "workHours" -> me.admin
            "vehicles", "documents" -> me.manager
            else -> false
        }
        if (!allowed) fail(Code.PERMISSION_DENIED, "Suppression non autorisée.")
        StandInProject.write("$collection/$id", null); return ok
    }

    private fun saveWorkHours(me: Caller, data: Data): Data {
        val owner = data.text("ownerId").ifBlank { me.uid }
        val hours = data.row("hours"); val date = hours.text("date")
        if (owner != me.uid && (assignments(me).none { it.text("ownerId") == owner } || date != today())) fail(Code.PERMISSION_DENIED, "Affectation indisponible.")
        if (runCatching { LocalDate.parse(date) }.isFailure || (hours["minutes"] as? Number)?.toInt() !in 0..1440) fail(Code.INVALID_ARGUMENT, "Journée invalide.")
        val stored = docs("workHours").firstOrNull { it.text("ownerId") == owner && it.text("date") == date }
        val path = "workHours/${stored?.text("id") ?: "$owner-$date"}"
        if ((data["expectedRevision"] as? Number)?.toInt() != (stored?.number("revision") ?: -1)) fail(Code.ABORTED, "La journée a changé.")
        val ownerName = StandInProject.accounts[owner]?.text("displayName").orEmpty()
        val revision = (stored?.number("revision") ?: -1) + 1
        StandInProject.write(path, hours - "id" + mapOf("ownerId" to owner, "ownerName" to ownerName, "revision" to revision,
            "legacyGeneration" to (stored?.number("legacyGeneration") ?: 0), "operationId" to data.text("operationId"), "updatedBy" to me.uid, "updatedAt" to now()))
        return mapOf("ok" to true, "revision" to revision)
    }

    /** The interims a technician supervises, over their assignment period. */
    private fun assignments(me: Caller): List<Data> = if (me.role != "technicien") emptyList() else
        docs("temporaryUsers").filter { it.text("supervisorId") == me.uid }.map {
            mapOf("id" to it.text("id"), "ownerId" to it.text("id"), "ownerName" to it.text("name"), "startDate" to it.text("startDate"), "endDate" to it.text("endDate"))
        }

    private fun ownReport(me: Caller, id: String): Data =
        doc("fieldReports/$id")?.takeIf { it.text("ownerId") == me.uid || me.admin } ?: fail(Code.NOT_FOUND, "Rapport introuvable.")

    private fun submittedReport(me: Caller, id: String) = ownReport(me, id).takeIf { it.text("status") == "submitted" } ?: fail(Code.FAILED_PRECONDITION, "Rapport non envoyé.")

    private fun checkPeriod(data: Data) {
        val valid = runCatching { !LocalDate.parse(data.text("endDate")).isBefore(LocalDate.parse(data.text("startDate"))) }.getOrDefault(false)
        if (!valid || data.text("type").isBlank()) fail(Code.INVALID_ARGUMENT, "Période invalide.")
    }

    private fun reportLines(report: Data, values: Data): List<String> {
        val modules = (report.row("template")["modules"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
        return listOf(report.row("template").text("name"), "Client : ${report.text("clientName")}", "Adresse : ${report.text("clientAddress")}",
            "Date : ${report.text("date")} · Intervenant : ${report.text("ownerName")}", "") +
            modules.mapNotNull { m -> values[m["id"]]?.toString()?.takeIf { it.isNotBlank() }?.let { "${m["label"]} : $it" } }
    }

    /** A one-page PDF that shows the lines in Helvetica (a server renderer's plain stand-in). */
    fun textPdf(lines: List<String>): ByteArray {
        fun escape(s: String) = s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").replace("\n", " ")
        val content = "BT /F1 11 Tf 50 790 Td 14 TL\n" + lines.take(52).joinToString("") { "(${escape(it.take(95))}) Tj T*\n" } + "ET"
        val stream = content.toByteArray(Charsets.ISO_8859_1)
        val objects = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            "<< /Length ${stream.size} >>\nstream\n$content\nendstream")
        val out = StringBuilder("%PDF-1.4\n"); val offsets = mutableListOf<Int>()
        objects.forEachIndexed { i, o -> offsets += out.toString().toByteArray(Charsets.ISO_8859_1).size; out.append("${i + 1} 0 obj\n$o\nendobj\n") }
        val xref = out.toString().toByteArray(Charsets.ISO_8859_1).size
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n"); offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.ISO_8859_1)
    }

    private fun doc(path: String): Data? = StandInProject.documents[path]?.let { it + ("id" to path.substringAfterLast('/')) }
    private fun docs(collection: String) = StandInProject.collection(collection).map { (path, data) -> data + ("id" to path.substringAfterLast('/')) }
    private fun now() = Instant.now().toString()
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    private fun key(value: String) = searchKey(value.trim())
}
