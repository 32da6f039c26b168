/*
 * Exercises TerrainStore under a signed-in session: the interim login and its expiry, a profile
 * change that ends the session, the offline write queue and its order, refusal of stale versions,
 * the pricing repair, and which calls the demo session answers. Each test builds its store with
 * newStore or signedInStore. It uses runBlocking for the suspending calls and idle() to let
 * pending work settle. It then checks store.session, store.error, store.notice, store.pending and
 * the collections mirrored in store.data.
 */
package com.norvibex.apprapport

import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Signed-in jobs on stand-in accounts, through TerrainStore as the screens use it. */
@RunWith(RobolectricTestRunner::class)
class AccountAndQueueTest {
    /**
     * Runs after every test, whether it passed or failed, so no session carries over into the next
     * test.
     */
    @After
    fun tearDown() = signOutAll()

    /**
     * Finds a template among the store's loaded reportTemplates rows by its id field; first throws
     * if no row matches, which fails the test instead of yielding null.
     */
    private fun template(store: TerrainStore, id: String) = store.data["reportTemplates"].orEmpty().first { it.text("id") == id }

    @Test
    fun interimSignInGivesAnInterimSessionAndAnExpiredAccessIsRefused() {
        // This test starts from newStore rather than signedInStore, so it switches the network on
        // itself.
        network(true)
        val store = newStore()
        // The name is given in lower case here and still yields a session whose role is interim.
        runBlocking { store.temporaryLogin("sarah moreau", "482913") }
        idle()
        assertEquals("interim", store.session?.role)
        // Logging out between the two attempts ensures that the null session below comes from the
        // refused second login, not from leftover state.
        store.logout(); idle()
        runBlocking { store.temporaryLogin("Paul Girard", "731054") }
        idle()
        // An expired interim access leaves no session at all. It reports its reason through
        // store.error instead of throwing, since a throw would escape runBlocking and fail the
        // test.
        assertNull(store.session)
        assertEquals("Votre accès intérimaire est arrivé à échéance.", store.error)
    }

    @Test
    fun aProfileWhoseAuthVersionChangesSignsTheUserOut() {
        // While signed in, the store reacts to writes on this profile document, as the checks
        // after the set below show.
        val store = signedInStore(technician)
        assertEquals("Lucas Petit", store.session?.name)
        val profile = FirebaseFirestore.getInstance().document("users/technicien")
        // idle() lets the changed authVersion reach the store before the assertions run.
        profile.set(mapOf("name" to "Lucas Petit", "enabled" to true, "authVersion" to 2)); idle()
        try {
            assertNull(store.session)
            assertEquals("Votre accès a changé. Reconnectez-vous.", store.error)
        } finally {
            // The profile goes back to authVersion 1 in finally, so later tests can still sign in
            // as the technician even if an assertion above fails.
            profile.set(mapOf("name" to "Lucas Petit", "enabled" to true, "authVersion" to 1)); idle()
        }
    }

    @Test
    fun offlineWritesQueueAndSyncInOrderAndAPermanentFailureBlocksUntilRetry() {
        val store = signedInStore(technician)
        // With the network off, both writes below stay in store.pending instead of reaching the
        // backend.
        network(false)
        // createReport returns the new id even offline, and getReports already lists the report
        // locally.
        val id = runBlocking { store.createReport(template(store, "entretien-fumisterie"), "Client hors ligne", "1 rue Haute", today(), "") }
        val report = store.getReports().first { it.text("id") == id }
        store.saveReport(report, report.row("values") + ("work" to "Ramonage"), emptyMap(), submit = false)
        // The queue keeps call order, so the create stays ahead of the save that depends on it.
        assertEquals(listOf("createFieldReport", "saveFieldReport"), store.pending.map { it.target })

        network(true)
        // The test expects the queue to be drained by the time network(true) returns, with no
        // explicit retry.
        assertTrue(store.pending.isEmpty())
        val remote = store.data["fieldReports"].orEmpty().first { it.text("id") == id }
        // Version 2 is 1 from the create plus 1 for the single save.
        assertEquals(2, remote.number("version"))
        assertEquals("Ramonage", remote.row("values").text("work"))

        // A template that the server does not know yet: refused for good, the queue stops there.
        val draftTemplate = template(store, "entretien-fumisterie") + ("id" to "modele-en-cours")
        // The copy differs from the real template only in its id, so the refusal can only come
        // from the server not knowing modele-en-cours.
        runBlocking { store.createReport(draftTemplate, "Client suivant", "2 rue Basse", today(), "") }
        // This request is queued behind the refused create. Its operationId is also the id the
        // material request gets, as the last assertion checks.
        store.queue("createMaterialRequest", mapOf("item" to "Ramonette", "quantity" to 1, "operationId" to "queue-behind"))
        assertEquals("Modèle introuvable.", store.pending.first().error)
        // Both entries stay queued: the refused head keeps the server's message in error, and the
        // request behind it waits.
        assertEquals(2, store.pending.size)

        // The template document is written without its id field, because the id is already the
        // document path. retryQueue then resends the queue from its head.
        FirebaseFirestore.getInstance().document("reportTemplates/modele-en-cours").set(draftTemplate - "id"); idle()
        store.retryQueue(); idle()
        assertTrue(store.pending.isEmpty())
        assertTrue(store.data["materialRequests"].orEmpty().any { it.text("id") == "queue-behind" })
    }

    @Test
    fun aSaveWithAStaleVersionIsRefused() {
        val store = signedInStore(technician)
        val id = runBlocking { store.createReport(template(store, "entretien-fumisterie"), "Client périmé", "3 rue Neuve", today(), "") }
        idle()
        val first = store.getReports().first { it.text("id") == id }
        // This first save carries version 1 and moves the server copy to version 2.
        store.saveReport(first, first.row("values"), emptyMap(), submit = false); idle()
        // The same version 1 again, as a second tablet holding the old copy would send it.
        store.saveReport(first, first.row("values") + ("work" to "Autre"), emptyMap(), submit = false); idle()
        // The stale save stays queued with the conflict message instead of overwriting the newer
        // copy. single() also proves that the earlier save already left the queue.
        assertEquals("Le rapport a été modifié ailleurs. Rechargez-le.", store.pending.single().error)
        // The refused write changed nothing, so the server copy is still at version 2.
        assertEquals(2, store.data["fieldReports"].orEmpty().first { it.text("id") == id }.number("version"))
    }

    @Test
    fun aBlockedReportIsRepairedWithoutItsPricing() {
        val store = signedInStore(technician)
        val id = runBlocking { store.createReport(template(store, "entretien-fumisterie"), "Client tarifé", "4 rue Pannessac", today(), "") }
        idle()
        val first = store.getReports().first { it.text("id") == id }
        store.saveReport(first, first.row("values"), emptyMap(), submit = false); idle()
        // Pricing travels as a JSON string inside the values map, one object per line with label,
        // ht and rate.
        val priced = first.row("values") + ("pricing" to """[{"label":"Ramonage","ht":"80","rate":"10"}]""")
        store.saveReport(first, priced, emptyMap(), submit = false); idle()
        // The backend refuses the priced save, which is left alone in the queue. The test relies
        // only on its error being non-empty, not on its wording.
        val blocked = store.pending.single()
        assertTrue(blocked.error.isNotEmpty())
        // The repair runs offline, so the repaired entry stays in the queue where it can be
        // inspected.
        network(false)
        repairPendingReport(store, blocked)
        val repaired = store.pending.single()
        assertEquals("", repaired.error)
        // In the queued payload the pricing sits under answers.values, and the repair replaces it
        // with an empty JSON array.
        assertEquals("[]", repaired.payload.row("answers").row("values").text("pricing"))
        assertEquals("[]", store.getReports().first { it.text("id") == id }.row("values").text("pricing"))
        assertEquals("Tarifs retirés du rapport en attente. Synchronisation relancée.", store.notice)
    }

    @Test
    fun demoAnswersOnlyItsOwnCalls() {
        val store = newStore()
        // startDemo signs the fresh store in as demo-technicien without any account login.
        store.startDemo()
        assertEquals("demo-technicien", store.session?.uid)
        // The demo does not answer listStoveModels, so the call fails with the connected-account
        // message, which runCatching captures.
        val refused = runCatching { runBlocking { store.call("listStoveModels") } }
        assertEquals("Cette action nécessite un compte connecté.", refused.exceptionOrNull()?.message)
        // The demo does answer deleteEntity, but it refuses report-submitted with the
        // draft-not-found message.
        val foreign = runCatching { runBlocking { store.call("deleteEntity", mapOf("collection" to "fieldReports", "id" to "report-submitted")) } }
        assertEquals("Brouillon introuvable.", foreign.exceptionOrNull()?.message)
    }
}
