/*
 * Drives MainActivity through Compose semantics on an 800 by 1280 dp screen. Each test starts
 * either from the login screen's demo button or through rule.signIn with a named account. It then
 * checks what is displayed and, through rule.store, what reached the store's data. The private
 * helpers only forward to rule extensions, and tearDown signs out after each test. Controls are
 * found by their French labels, so changing a label in the UI breaks the matching test.
 */
package com.norvibex.apprapport

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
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
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The signed-in app through MainActivity: demo mode, and stand-in accounts where the job needs the backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
class DemoAppTest {
    /**
     * A fresh MainActivity is launched for each test; the rule is also the handle for store,
     * click, signIn and signOut.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Being a getter, it reads rule.store on each access rather than once when the test class is
     * built.
     */
    private val store get() = rule.store

    @After
    fun tearDown() = rule.signOut()

    /**
     * index chooses among several nodes that share the same text, as in the paired Supprimer
     * clicks below.
     */
    private fun click(text: String, index: Int = 0) = rule.click(text, index)

    /**
     * Tests that start with the demo button need no account.
     */
    private fun demo() { click("Démonstration") }

    private fun signIn(email: String) = rule.signIn(email)

    @Test
    fun demoStartsOnTheDemoTechniciansHomeAndTheDayArrowsReloadTheAgenda() {
        demo()
        rule.onNodeWithText("Thomas Durand").assertIsDisplayed()
        rule.onNodeWithText("Ramonage · Mme Martin").assertIsDisplayed()
        rule.onNodeWithText("Démarrer le rapport").assertIsDisplayed()
        click("›")
        // The › arrow moves the agenda one day forward. Tomorrow's ISO date is shown, and today's
        // demo visit is no longer listed.
        rule.onNodeWithText(LocalDate.parse(today()).plusDays(1).toString()).assertIsDisplayed()
        rule.onNodeWithText("Ramonage · Mme Martin").assertDoesNotExist()
        // Going back a day with ‹ reloads today's agenda, and the visit shows again.
        click("‹")
        rule.onNodeWithText("Ramonage · Mme Martin").assertIsDisplayed()
    }

    @Test
    fun notificationsAreMarkedReadOnAStandInAccount() {
        signIn(technician)
        // A node showing 2 is expected on the home screen before any notification is read.
        rule.onNodeWithText("2").assertIsDisplayed()
        rule.onNodeWithContentDescriptionFirst("Notifications").performClick(); rule.waitForIdle()
        rule.onAllNodesWithText("Marquer comme lue").onFirst().performClick(); rule.waitForIdle()
        // After one click a single Marquer comme lue button is left, and store.data counts exactly
        // one notification as read.
        assertEquals(1, rule.onAllNodesWithText("Marquer comme lue").fetchSemanticsNodes().size)
        assertEquals(1, store.data["notifications"].orEmpty().count { it["read"] == true })
    }

    @Test
    fun aLeaveRequestIsCreatedAndListedOnAStandInAccount() {
        signIn(technician)
        click("Congés")
        click("Fermer")
        click("Nouvelle demande de congés")
        rule.onNode(hasSetTextAction() and hasText("Commentaire")).performTextInput("Mariage")
        click("Enregistrer")
        rule.onNodeWithText("Mariage").performScrollTo().assertIsDisplayed()
        // After the save, two nodes read En attente, the new request's label included.
        assertEquals(2, rule.onAllNodesWithText("En attente").fetchSemanticsNodes().size)
    }

    @Test
    fun aMaterialRequestIsAddedInDemo() {
        demo()
        click("Matériel")
        click("Nouvelle demande")
        rule.onNode(hasSetTextAction() and hasText("Matériel souhaité *")).performTextInput("Hérisson 200 mm")
        click("Envoyer la demande")
        rule.onNodeWithText("Hérisson 200 mm").assertIsDisplayed()
        rule.onAllNodesWithText("Envoyée").onFirst().assertIsDisplayed()
    }

    @Test
    fun theDemoTrucksEquipmentIsListed() {
        demo()
        click("Camions")
        rule.onNodeWithText("Kit de ramonage").assertIsDisplayed()
    }

    @Test
    fun aDeleteRefusedOfflineIsShownAndAResponsableDeletesAVehicleOnline() {
        signIn(responsable)
        click("Réglages"); click("Véhicules & documents")
        network(false)
        // The pair of clicks asks for a vehicle's deletion and confirms it. Offline, the deletion
        // is refused with the connection message.
        click("Supprimer", 1); click("Supprimer", 2)
        rule.onNodeWithText("Cette action nécessite une connexion.").assertExists()
        // Annuler closes the dialog that stayed open after the refusal.
        click("Annuler")
        network(true)
        click("Supprimer", 1); click("Supprimer", 2)
        // Online, the same pair of clicks removes Camion 2 from the screen and camion-2 from the
        // store's vehicles.
        rule.onNodeWithText("Camion 2").assertDoesNotExist()
        assertTrue(store.data["vehicles"].orEmpty().none { it.text("id") == "camion-2" })
    }

    @Test
    fun theDirectorySearchFiltersContacts() {
        signIn(technician)
        click("Annuaire")
        // The search term appears in neither contact's name, so the filter must match some other
        // field of the contact.
        rule.onNode(hasSetTextAction() and hasText("Rechercher")).performTextInput("électricité")
        rule.onNodeWithText("Nadia Chalet").assertIsDisplayed()
        rule.onNodeWithText("Marc Delorme").assertDoesNotExist()
    }

    @Test
    fun theDemoSitesAreListedForTheMap() {
        demo()
        click("Chantiers")
        click("Afficher les chantiers")
        rule.onNodeWithText("Chantier de démonstration").performScrollTo().assertIsDisplayed()
        // The summary line counts one site, and that site has a location.
        rule.onNodeWithText("1 chantiers · 1 localisés").assertExists()
    }

    @Test
    fun theDemoStoveOpensInThe3dPreview() {
        demo()
        click("Poêles")
        rule.onNodeWithText("Poêle de démonstration").assertIsDisplayed()
        click("Voir en 3D")
        rule.onNodeWithText("Aperçu du modèle téléchargé").assertIsDisplayed()
        rule.onNodeWithText("Orientation du poêle").assertIsDisplayed()
    }

    @Test
    fun aStoveDownloadedForOfflineUseIsRemovedAndOffersTheDownloadAgain() {
        signIn(technician)
        click("Poêles"); click("Télécharger pour le hors ligne")
        // After the download, the offline-availability message confirms that the local copy
        // exists.
        rule.onNodeWithText("Modèle disponible hors ligne.").assertIsDisplayed()
        click("Supprimer la copie locale")
        rule.onNodeWithText("Supprimer la copie locale").assertDoesNotExist()
        // Removing the local copy brings the download button back, so the model can be fetched
        // again.
        rule.onNodeWithText("Télécharger pour le hors ligne").assertIsDisplayed()
    }

    @Test
    fun declaringMyDayInDemoSavesWithTheRevisionRule() {
        network(true)
        demo()
        click("Heures")
        click("Déclarer ma journée")
        click("Enregistrer la journée")
        // single() also checks that the save left exactly one workHours entry for today.
        val saved = store.data["workHours"].orEmpty().single { it.text("date") == today() }
        // The day's first save is stored with revision 1.
        assertEquals(1, saved.number("revision"))
        // A second save that still expects the first revision is refused.
        val stale = runCatching { runBlocking { store.call("saveWorkHoursV2", mapOf("hours" to mapOf("date" to today(), "category" to "Travail", "minutes" to 60), "expectedRevision" to 0)) } }
        assertEquals("La journée a changé.", stale.exceptionOrNull()?.message)
        // The interim's day is declared for today only.
        val yesterday = LocalDate.parse(today()).minusDays(1).toString()
        // The call for demo-interim is refused on the date alone, with the invalid-date message.
        val past = runCatching { runBlocking { store.call("saveWorkHoursV2", mapOf("ownerId" to "demo-interim", "hours" to mapOf("date" to yesterday, "minutes" to 60), "expectedRevision" to -1)) } }
        assertEquals("Date invalide.", past.exceptionOrNull()?.message)
        // From the technician's hours screen, Déclarer sa journée declares the interim's day. The
        // result lands in demoAssignedHours, not in workHours.
        click("Déclarer sa journée")
        click("Enregistrer la journée")
        assertTrue(store.data["demoAssignedHours"].orEmpty().single().number("revision") == 1)
    }

    @Test
    fun logoutFromTheSettingsReturnsToTheLoginScreen() {
        demo()
        click("Réglages")
        click("Se déconnecter")
        // The demo button showing again means the login screen is back.
        rule.onNodeWithText("Démonstration").assertIsDisplayed()
    }

    /**
     * Several nodes can share a content description, so this takes the first match instead of
     * requiring exactly one.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onNodeWithContentDescriptionFirst(description: String) =
        onAllNodes(androidx.compose.ui.test.hasContentDescription(description)).onFirst()
}
