/*
 * Drives the field report screens through MainActivity under Robolectric on an 800 × 1280 dp
 * screen. Each test taps visible French labels, then checks the store held by the activity. Thin
 * helpers forward to the rule's extensions: click scrolls to the n-th node with a text and taps
 * it, type finds a text field by its label, and signIn logs in while online. The tests cover a
 * demo report drafted and submitted, picking a client from the demo list and from the paged live
 * search, deleting a draft, and guided answers reaching the submitted work.
 */
package com.norvibex.apprapport

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The field reports screens through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
class ReportsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so every use reads the store from the running activity's view model provider.
     */
    private val store get() = rule.store

    /**
     * signOut logs the store out, ignoring any failure, then signs out of Firebase and runs the
     * main looper.
     */
    @After
    fun tearDown() = rule.signOut()

    private fun click(text: String, index: Int = 0) = rule.click(text, index)

    private fun type(label: String, text: String) {
        // Scrolling fails when the field is not in a scrolling container, so that failure is
        // ignored. Waiting for idle lets recomposition finish before the next step.
        rule.onNode(hasSetTextAction() and hasText(label)).also { runCatching { it.performScrollTo() } }.performTextInput(text); rule.waitForIdle()
    }

    private fun signIn(email: String) = rule.signIn(email)

    @Test
    fun theDemoReportIsDraftedKeptAndSubmitted() {
        click("Démonstration"); click("Rapports"); click("Mme Martin — Démonstration")
        // The second "Terminer et envoyer" node is the confirmation button. Submitting with no
        // service answered must show the service error.
        click("Terminer et envoyer"); rule.onAllNodesWithText("Terminer et envoyer")[1].performClick(); rule.waitForIdle()
        rule.onNodeWithText("Choisissez le type d’intervention.").assertIsDisplayed()
        click("Type d’intervention *"); click("Entretien + ramonage · Poêle à granulés")
        click("Ramonage de la cheminée")
        // Saving the draft here ensures that reopening the report below shows the typed model and
        // the ticked sweep as kept.
        click("Enregistrer le brouillon"); click("OK")
        type("Appareil · modèle et marque", "Poêle Éco")
        click("← Tous les rapports"); click("Mme Martin — Démonstration")
        rule.onNodeWithText("Poêle Éco").assertIsDisplayed()
        rule.onNode(isToggleable() and hasText("Ramonage de la cheminée")).assertIsOn()
        click("Terminer et envoyer"); rule.onAllNodesWithText("Terminer et envoyer")[1].performClick(); rule.waitForIdle()
        click("OK")
        // The submit button is gone after a successful submit. The store then holds status
        // "submitted" and the sweep operation answered "true".
        rule.onNodeWithText("Terminer et envoyer").assertDoesNotExist()
        val report = store.getReports().single { it.text("id") == "demo-report" }
        assertEquals("submitted", report.text("status"))
        assertEquals("true", report.row("values").text("operation-pellet-sweep"))
    }

    @Test
    fun aNewReportTakesAnEbpClientFoundInTheDemoList() {
        click("Démonstration"); click("Rapports"); click("Nouveau rapport")
        click("Clients EBP")
        // "puy" matches the town, so the search also looks at the town, not only the name or code.
        type("Nom, code client ou ville", "puy")
        click("Mme Martin — Démonstration · DEMO001 · Le Puy-en-Velay")
        click("Créer le rapport")
        rule.onNodeWithText("← Tous les rapports").assertIsDisplayed()
        val created = store.getReports().first { it.text("clientId") == "demo-client" }
        // The new report takes its client id and address from the chosen client record.
        assertEquals("Place du Breuil, 43000 Le Puy-en-Velay", created.text("clientAddress"))
    }

    @Test
    fun theLiveEbpSearchPagesThroughTheClients() {
        signIn(technician)
        click("Rapports"); click("Nouveau rapport"); click("Clients EBP")
        // The clock is advanced so that the pending search has finished before the results are
        // counted. The first page shows 20 clients.
        rule.mainClock.advanceTimeBy(500); rule.waitForIdle()
        assertEquals(20, rule.onAllNodesWithText("EBP0", substring = true).fetchSemanticsNodes().size)
        // One extra page brings the rest, after which "Afficher la suite" disappears.
        click("Afficher la suite")
        rule.onNodeWithText("Afficher la suite").assertDoesNotExist()
        rule.onNodeWithText("Mme Zoé Lefèvre · EBP0118 · Allègre").assertExists()
        // The unaccented "allegre" finds exactly one client in the town spelled with an accent.
        type("Nom, code client ou ville", "allegre")
        rule.mainClock.advanceTimeBy(500); rule.waitForIdle()
        assertEquals(1, rule.onAllNodesWithText("EBP0", substring = true).fetchSemanticsNodes().size)
    }

    @Test
    fun aDraftIsDeletedOnAStandInAccount() {
        signIn(technician)
        val template = store.data["reportTemplates"].orEmpty().first { it.text("id") == "entretien-fumisterie" }
        runBlocking { store.createReport(template, "Client à supprimer", "5 rue Raphaël", today(), "") }
        rule.waitForIdle()
        click("Rapports"); click("Client à supprimer")
        // The second "Supprimer" node is the confirmation button. The draft then vanishes from the
        // screen and from the data.
        click("Supprimer"); rule.onAllNodesWithText("Supprimer")[1].performClick(); rule.waitForIdle()
        rule.onNodeWithText("Client à supprimer").assertDoesNotExist()
        assertTrue(store.data["fieldReports"].orEmpty().none { it.text("clientName") == "Client à supprimer" })
    }

    @Test
    fun guidedAnswersSurviveAnOnlineDraftSaveAndReachTheSubmittedWork() {
        signIn(technician)
        val template = store.data["reportTemplates"].orEmpty().first { it.text("id") == LocalCertificate.id }
        val id = runBlocking { store.createReport(template, "Client guidé", "6 rue Chènebouterie", today(), "") }
        val created = store.getReports().first { it.text("id") == id }
        val answers = mapOf("work" to "Suie", "residue" to "Suie sèche", "inspection" to "Conduit vacuitaire", "safety" to LocalCertificate.favorable)
        // The guided answers are saved as a draft through the store before the screen is opened.
        store.saveReport(created, created.row("values") + answers, emptyMap(), submit = false)
        rule.waitForIdle()
        click("Rapports"); click("Client guidé")
        // "Pas fait" takes index 1, so the tap hits the second operation's button.
        click("Ramonage · Poêle à bois"); click("Fait"); click("Pas fait", 1)
        click("Enregistrer le brouillon"); click("OK")
        click("Terminer et envoyer"); rule.onAllNodesWithText("Terminer et envoyer")[1].performClick(); rule.waitForIdle()
        val submitted = store.getReports().first { it.text("id") == id }
        assertEquals("submitted", submitted.text("status"))
        // The submitted work text must contain the line added for the operation marked done.
        assertTrue(submitted.row("values").text("work").contains("Fait — Ramonage de la cheminée"))
    }
}
