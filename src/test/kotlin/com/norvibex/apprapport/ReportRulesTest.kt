/*
 * Checks the report rules directly against their functions and against a store, with Robolectric
 * supplying the application context. Most checks build small template modules as maps and call a
 * rule. They compare the text of the thrown exception with the exact French message the user would
 * see, or expect no exception at all. The tests cover answer validation, price parsing and totals,
 * the guided certificate's checks, projection and import, the prefill of new reports, the repair
 * of a refused queued save, and store saves and imports in demo mode.
 */
package com.norvibex.apprapport

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the report jobs rest on: answers, prices, the guided certificate, prefill and the queue repair. */
@RunWith(RobolectricTestRunner::class)
class ReportRulesTest {
    /**
     * After each test, signOutAll clears every store made by newStore and signs out. The next test
     * then starts with no listeners and no signed-in account.
     */
    @After
    fun tearDown() = signOutAll()

    /**
     * The default certificate is built on first use, once per test instance, because JUnit makes a
     * new instance for each test.
     */
    private val certificate by lazy { LocalCertificate.default(ApplicationProvider.getApplicationContext<Context>()) }
    /**
     * Every module gets its id as its label. The "options" entry is added only when options is
     * non-null. For example, module("x", "choice", options = listOf("A")) gives id, type, label,
     * required = false and options = [A].
     */
    private fun module(id: String, type: String, required: Boolean = false, options: List<String>? = null) =
        mapOf("id" to id, "type" to type, "label" to id, "required" to required) + (options?.let { mapOf("options" to it) } ?: emptyMap())
    /**
     * Returns the message of whatever the block throws, or null when it returns normally. So
     * assertNull means the rule accepted the input.
     */
    private fun message(block: () -> Unit) = runCatching(block).exceptionOrNull()?.message

    @Test
    fun validateAnswersChecksKeysServiceStatusTypesAndMedia() {
        // The service answer decides which other answers are allowed. The meter-hours case below
        // is refused under the wood service but passes under the pellet one.
        val service = module(serviceKindId, "choice", true, listOf(pelletService, woodService))
        val status = module("installation-status", "choice", options = listOf("En norme", "Hors norme"))
        val modules = listOf(service, module("meter-hours", "number"), status, module("defect-bistre", "checkbox"),
            module("measures", "table", options = listOf("Point", "Valeur")), module("materials", "materials"), module("signature", "signature", true))
        // Media go in their own map, separate from the text answers. This gives the required
        // signature module one file.
        val signed = mapOf("signature" to listOf("s.jpg"))
        val valid = mapOf(serviceKindId to pelletService)
        // Only the service and the signature are given, and this passes, so optional modules may
        // stay empty.
        assertNull(message { validateAnswers(modules, valid, signed) })
        assertEquals("Un champ du rapport n’existe plus dans le modèle.", message { validateAnswers(modules, valid + ("old" to "x"), signed) })
        assertEquals("Choisissez le type d’intervention.", message { validateAnswers(modules, emptyMap(), signed) })
        // With complete = false, both the missing service and the missing signature are accepted,
        // so a draft skips the required checks.
        assertNull(message { validateAnswers(modules, emptyMap(), emptyMap(), complete = false) })
        // Status and defects must agree both ways: "En norme" with a ticked defect is refused
        // here, and "Hors norme" with no defect is refused next.
        assertEquals("Choisissez « Hors norme » ou corrigez les écarts cochés.", message { validateAnswers(modules, valid + mapOf("installation-status" to "En norme", "defect-bistre" to "true"), signed) })
        assertEquals("Choisissez au moins un point hors norme constaté.", message { validateAnswers(modules, valid + ("installation-status" to "Hors norme"), signed) })
        assertEquals("Réponse hors intervention : meter-hours.", message { validateAnswers(modules, mapOf(serviceKindId to woodService, "meter-hours" to "12"), signed) })
        // The status is answered here so that the only fault left is meter-hours. Exponent
        // notation such as "1e3" is refused as a number.
        assertEquals("Réponse invalide : meter-hours", message { validateAnswers(modules, valid + mapOf("meter-hours" to "1e3", "installation-status" to "En norme"), signed) })
        // A table answer is a JSON array of rows. A row with one cell, against two columns, is
        // refused.
        assertEquals("Réponse invalide : measures", message { validateAnswers(modules, valid + ("measures" to """[["a"]]"""), signed) })
        // Quantity 0 is refused, and the same line with quantity 2 is accepted below.
        assertEquals("Réponse invalide : materials", message { validateAnswers(modules, valid + ("materials" to """[{"name":"Tube","quantity":0}]"""), signed) })
        assertNull(message { validateAnswers(modules, valid + ("materials" to """[{"name":"Tube","quantity":2}]"""), signed) })
        assertEquals("Complétez : signature", message { validateAnswers(modules, valid, emptyMap()) })
        // Two files for the signature are refused, so this module takes at most one attachment.
        assertEquals("Trop de pièces jointes : signature", message { validateAnswers(modules, valid, mapOf("signature" to listOf("a", "b"))) })
    }

    @Test
    fun pricesAreReadValidatedAndTotalled() {
        // The triple is excluding tax, tax, and including tax, in cents. For 80 at 10 %: 8000, 800
        // = 8000 × 10 %, and 8800.
        assertEquals(Triple(8000L, 800L, 8800L), priceAmounts(PriceLine("Ramonage", "80", "10")))
        // A manual line with an empty excluding-tax price and 12 including tax is worked
        // backwards: 1200 / 1.20 = 1000, so the tax is 200.
        assertEquals(Triple(1000L, 200L, 1200L), priceAmounts(PriceLine("Forfait", "", "20", manual = true, ttc = "12")))
        // The eco flag adds 50 cents to the base before tax: 1000 + 50 = 1050, tax 210 = 20 % of
        // 1050, total 1260.
        assertEquals(Triple(1050L, 210L, 1260L), priceAmounts(PriceLine("Poêle", "10", "20", eco = true)))
        // A negative amount gives null unless the line is manual. The manual line below keeps
        // −1000 cents.
        assertNull(priceAmounts(PriceLine("Remise", "-10", "20")))
        assertEquals(-1000L, priceAmounts(PriceLine("Remise", "-10", "20", manual = true))!!.first)
        val line = PriceLine("Ramonage", "80", "10", eco = true, ecoTaxMode = "excluded")
        // Encoding and reading back keeps every field, including eco and ecoTaxMode.
        assertEquals(listOf(line), readPrices(encodePrices(listOf(line))))
        // A rate of "7" makes readPrices throw, while 10 and 20 are accepted above.
        assertThrows(Exception::class.java) { readPrices("""[{"label":"x","ht":"1","rate":"7"}]""") }
        // An empty list passes only when pricing is not required.
        assertTrue(validPrices("[]", complete = true, required = false))
        assertFalse(validPrices("[]", complete = true, required = true))
        assertFalse(validPrices(encodePrices(listOf(PriceLine("", "80", "10"))), complete = true, required = true))
        // The totals are −9000 + 1000 = −8000 cents. The list is refused, so a discount may not
        // take the total below zero.
        assertFalse(validPrices(encodePrices(listOf(PriceLine("Remise", "-90", "10", manual = true), PriceLine("A", "10", "10"))), complete = true, required = true))
    }

    @Test
    fun theCertificateChecksProjectsAndImportsTemplates() {
        // key(choice, operation) builds the answer key for one operation under a service. The
        // first shortcut's service is used here.
        val choice = LocalCertificate.shortcuts.first().first
        val sweep = LocalCertificate.key(choice, mapOf("id" to "sweep"))
        // Only the sweep is ticked, so issue asks to confirm every operation of the full
        // maintenance or to pick the service actually done.
        val started = mapOf(LocalCertificate.service to choice, sweep to "true")
        assertEquals("Confirmez les opérations de l’entretien complet ou choisissez la prestation réellement effectuée.", LocalCertificate.issue(certificate, started))
        // Marks every operation of the chosen service "true". With the service answered, issue
        // then returns null.
        val all = LocalCertificate.operations(certificate, choice).associate { LocalCertificate.key(choice, it) to "true" }
        assertNull(LocalCertificate.issue(certificate, all + (LocalCertificate.service to choice)))
        assertEquals("Renseignez des heures compteur positives ou laissez le champ vide.", LocalCertificate.issue(certificate, all + mapOf(LocalCertificate.service to choice, LocalCertificate.counter to "-3")))
        // A favourable safety verdict combined with a ticked finding is refused as contradictory.
        val ticked = all + mapOf(LocalCertificate.service to choice, "safety" to LocalCertificate.favorable, "finding-draft" to "true")
        assertEquals("Des écarts sont cochés. Vérifiez la synthèse de l’installation.", LocalCertificate.issue(certificate, ticked))
        // The last shortcut is projected with the flag false. The done operations are appended to
        // the work text after a blank line, the counter is dropped, and no "demo-operation:" keys
        // are left.
        val projected = LocalCertificate.project(certificate, mapOf(LocalCertificate.service to LocalCertificate.shortcuts.last().first, "work" to "Suie",
            LocalCertificate.key(LocalCertificate.shortcuts.last().first, mapOf("id" to "sweep")) to "true", LocalCertificate.counter to "12"), false)
        assertEquals("Suie\n\nFait — Ramonage de la cheminée", projected["work"])
        assertFalse(projected.containsKey(LocalCertificate.counter))
        assertTrue(projected.keys.none { it.startsWith("demo-operation:") })
        // With the flag true, safety and the service key are also left out of the result.
        val preview = LocalCertificate.project(certificate, ticked, true)
        assertFalse(preview.containsKey("safety") || preview.containsKey(LocalCertificate.service))
        // The bundled demo template imports unchanged and keeps its name.
        val json = JSONObject(ApplicationProvider.getApplicationContext<Context>().assets.open("demo/ramonage-v15.json").bufferedReader().readText())
        assertEquals("Certificat de ramonage", LocalCertificate.readImport(json.toString().byteInputStream(), certificate).text("name"))
        // Rebuilds the module array without the safety module. Import then refuses the template,
        // because it must keep the certificate's required fields and choices.
        val withoutSafety = JSONObject(json.toString()).put("modules", org.json.JSONArray((0 until json.getJSONArray("modules").length()).map { json.getJSONArray("modules").getJSONObject(it) }.filter { it.getString("id") != "safety" }))
        assertEquals("Le modèle doit conserver les champs obligatoires et les choix du certificat.", message { LocalCertificate.readImport(withoutSafety.toString().byteInputStream(), certificate) })
    }

    @Test
    fun newReportsArePrefilledAndABlockedSaveIsRepairedAheadOfItsPhotos() {
        val template = mapOf("modules" to listOf(module("client", "text"), module("date", "date"), module("pricing", "pricing"), module("notes", "number")))
        // Client, date and pricing are prefilled, with pricing as an empty list "[]". The blank
        // argument, the last argument and the number module add no entries.
        assertEquals(mapOf("client" to "Mme Roche", "date" to "2026-03-02", "pricing" to "[]"), initialReportValues(template, "Mme Roche", "", "2026-03-02", "Lucas"))
        // A refused save for r1 that carries a pricing answer and an error.
        val save = PendingOperation("s", "saveFieldReport", mapOf("id" to "r1", "status" to "submitted", "answers" to mapOf("values" to mapOf("pricing" to "[x]"))), error = "refusé")
        val photo = PendingOperation("p", "fieldReports/r1/u/a.jpg", emptyMap(), "/tmp/a.jpg")
        val other = PendingOperation("o", "createMaterialRequest", emptyMap())
        // The asserted order is the r1 photo first, then the repaired save, then the unrelated
        // operation. The save's pricing becomes "[]", omitPricing is set and the error is cleared.
        val repaired = repairQueuedPricing(listOf(save, other, photo), "r1", listOf("pricing"))
        assertEquals(listOf("p", "s", "o"), repaired.map { it.id })
        assertEquals("[]", repaired[1].payload.row("answers").row("values").text("pricing"))
        assertEquals(true, repaired[1].payload["omitPricing"])
        assertEquals("", repaired[1].error)
        // With no queued save for the report, the repair refuses.
        assertEquals("Aucun rapport en attente à corriger.", message { repairQueuedPricing(listOf(other), "r1", listOf("pricing")) })
    }

    @Test
    fun theStoreRefusesAFavourableVerdictWithFindingsAndSubmitsWithoutPricing() {
        val store = newStore()
        store.startDemo()
        // createReport is a suspend function, so runBlocking waits for the new id.
        val id = runBlocking { store.createReport(certificate, "Mme Faure", "4 chemin des Orgues", today(), "") }
        val report = store.getReports().first { it.text("id") == id }
        val choice = LocalCertificate.shortcuts.last().first
        val values = report.row("values") + mapOf(LocalCertificate.service to choice, "safety" to LocalCertificate.favorable, "finding-draft" to "true")
        // On submit, the store refuses a favourable verdict with findings, with the same message
        // as LocalCertificate.issue.
        assertEquals("Des écarts sont cochés. Vérifiez la synthèse de l’installation.", message { store.saveReport(report, values, emptyMap(), submit = true) })

        val priced = mapOf("id" to "tarifs", "name" to "Tarifs", "modules" to listOf(module("client", "text", true), module("pricing", "pricing", true)))
        val pricedId = runBlocking { store.createReport(priced, "M. Vidal", "", today(), "") }
        // The pricing module is required and left unanswered, but omitPricing lets the submit
        // through. The stored report gets "[]" and pricingOmitted = true.
        store.saveReport(store.getReports().first { it.text("id") == pricedId }, mapOf("client" to "M. Vidal"), emptyMap(), submit = true, omitPricing = true)
        val sent = store.getReports().first { it.text("id") == pricedId }
        assertEquals("[]", sent.row("values").text("pricing"))
        assertEquals(true, sent["pricingOmitted"])
    }

    @Test
    fun aLocalTemplateIsImportedInDemoAndARefusalKeepsTheCurrentOne() {
        val store = newStore()
        store.startDemo()
        // The bundled template gets a new name and version 16 before it is imported into the demo
        // store.
        val json = JSONObject(ApplicationProvider.getApplicationContext<Context>().assets.open("demo/ramonage-v15.json").bufferedReader().readText()).put("name", "Certificat 2027").put("version", 16)
        store.importDemoCertificate(json.toString().byteInputStream())
        // single also proves the import replaced the certificate template rather than adding a
        // second one.
        assertEquals("Certificat 2027", store.data["reportTemplates"].orEmpty().single { it.text("id") == LocalCertificate.id }.text("name"))
        val broken = JSONObject(json.toString()).put("modules", org.json.JSONArray().put(JSONObject().put("id", "work").put("type", "textarea")))
        // A template with only a work module is refused, and the check after it shows that the
        // stored template keeps the previous name.
        assertEquals("Le modèle doit conserver les champs obligatoires et les choix du certificat.", message { store.importDemoCertificate(broken.toString().byteInputStream()) })
        assertEquals("Certificat 2027", store.data["reportTemplates"].orEmpty().single { it.text("id") == LocalCertificate.id }.text("name"))
    }
}
