/*
 * Follows a report past editing: PDF export with its share intent and save-as result, the client
 * e-mail, the payment link and its check, photo and signature attachments, the report started from
 * the agenda, and the VMC row sheets. Tests sign in the technician account or start the demo, then
 * drive MainActivity by its labels. They read results from Robolectric's shadow activity, from
 * rule.store, or straight from Firestore and Storage, and tearDown signs out after each test.
 */
package com.norvibex.apprapport

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** What a report becomes once written: PDF, e-mail, payment, attachments, and the VMC sheets. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
class ReportOutputTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val store get() = rule.store
    /**
     * The shadow records the intents the app starts and lets a test hand back an activity result.
     */
    private val activity get() = shadowOf(rule.activity)

    @After
    fun tearDown() = rule.signOut()

    private fun click(text: String, index: Int = 0) = rule.click(text, index)

    private fun signIn() = rule.signIn(technician)

    @Test
    fun theExportedPdfIsSharedAndSavedToADocument() {
        signIn(); click("Rapports"); click("Boulangerie Roche"); click("Exporter le PDF")
        rule.onNodeWithText("Rapport PDF prêt").assertIsDisplayed()
        click("Partager le PDF")
        // Sharing goes through a chooser, and the actual share intent is wrapped in the chooser's
        // EXTRA_INTENT.
        val chooser = activity.nextStartedActivity
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", shared.type)
        // The PDF is shared as a content URI under the app's files authority, not as a file path.
        assertTrue(shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().startsWith("content://com.norvibex.apprapport.files/"))
        click("Enregistrer le PDF")
        val target = File(rule.activity.cacheDir, "enregistre.pdf")
        // Answers the app's document request as if the user had picked enregistre.pdf in the cache
        // directory, and the app then writes the PDF there.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        // The file is written asynchronously, so the test waits up to five seconds for bytes to
        // appear.
        rule.waitUntil(5_000) { target.length() > 0 }
        // ISO-8859-1 maps each byte to one character, so these four characters are the file's
        // first four bytes, the PDF header.
        assertEquals("%PDF", target.readText(Charsets.ISO_8859_1).take(4))
    }

    @Test
    fun theEmailIsSentOnAStandInAccountAndSimulatedInDemo() {
        signIn(); click("Rapports"); click("Boulangerie Roche"); click("Envoyer au client")
        rule.onNodeWithText("contact1@client.example").assertIsDisplayed()
        click("Envoyer")
        // The message confirms only that the sending server accepted the e-mail, not that the
        // client received it.
        rule.onNodeWithText("E-mail accepté par le serveur d’envoi. Livraison au client non confirmée.").assertIsDisplayed()
        click("Fermer"); click("← Tous les rapports")
        store.logout(); rule.waitForIdle()

        click("Démonstration")
        val report = store.getReports().single()
        // The demo's single report is saved as submitted, with serviceKindId set to woodService,
        // before it is opened for sending.
        store.saveReport(report, mapOf(serviceKindId to woodService), emptyMap(), submit = true)
        // Clears the notice left by that save before the screen steps begin.
        store.notice = ""
        click("Rapports"); click("Mme Martin — Démonstration"); click("Envoyer au client"); click("Envoyer")
        // In demo the sending is only simulated, and the message says that no e-mail went out.
        rule.onNodeWithText("Simulation terminée. Aucun e-mail n’a été envoyé.").assertIsDisplayed()
    }

    @Test
    fun thePaymentOpensSumUpAndVerificationReportsItPending() {
        signIn(); click("Rapports"); click("Boulangerie Roche"); click("Encaisser avec SumUp")
        // The payment opens a sumupmerchant URI. Its total has two decimals, and its callback
        // parameter is the app's return URI.
        val sumup = activity.nextStartedActivity.data!!
        assertEquals("sumupmerchant", sumup.scheme)
        assertEquals("88.00", sumup.getQueryParameter("total"))
        assertEquals("exampleapp://sumup-callback", sumup.getQueryParameter("callback"))
        click("Vérifier le paiement")
        // Checking the payment reports that it is still pending instead of failing.
        rule.onNodeWithText("Paiement encore en attente chez SumUp. Réessayez dans quelques instants.").assertIsDisplayed()
    }

    @Test
    fun aPhotoIsQueuedUnderItsReportAndUploadedWhenTheQueueSyncs() {
        signIn()
        val template = store.data["reportTemplates"].orEmpty().first { it.text("id") == "entretien-fumisterie" }
        val id = runBlocking { store.createReport(template, "Client photo", "6 rue Pannessac", today(), "") }
        idle()
        network(false)
        // Encodes a blank 8 by 8 bitmap as JPEG, which gives real image bytes to upload.
        val bytes = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
        // Offline, attachImage returns the storage path at once and queues the upload, using that
        // path as the entry's target.
        val path = store.attachImage(id, bytes)
        // The path nests the image under its report id and then the technicien segment.
        assertTrue(path.startsWith("fieldReports/$id/technicien/"))
        assertEquals(path, store.pending.single().target)
        network(true)
        assertTrue(store.pending.isEmpty())
        // The stored object is the same size as the JPEG, so the bytes arrived unchanged.
        assertEquals(bytes.size.toLong(), FirebaseStorage.getInstance().reference.child(path).metadata.result.sizeBytes)
    }

    @Test
    fun aSignatureDrawnAndValidatedIsAttached() {
        click("Démonstration"); click("Rapports"); click("Mme Martin — Démonstration")
        click("Signature du client", 1)
        // A swipe across the dialog's centre draws a stroke, so the signature is not empty when it
        // is validated.
        rule.onNode(isDialog()).performTouchInput { swipe(center - Offset(120f, 0f), center + Offset(120f, 20f)) }
        click("Valider la signature")
        // Passes once an attachment node appears; otherwise waitUntil fails the test after five
        // seconds.
        rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription("Pièce jointe")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun startingTheReportFromTheAgendaPrefillsTheNewReport() {
        click("Démonstration"); click("Démarrer le rapport")
        rule.onNodeWithText("Ramonage · Mme Martin").assertIsDisplayed()
        rule.onNodeWithText("Le Puy-en-Velay — adresse fictive").assertIsDisplayed()
        // The new report carries the agenda visit's title, its address and today's date.
        rule.onNodeWithText("Date : ${today()}").assertIsDisplayed()
    }

    @Test
    fun aVmcRowIsSavedAndARemarkWithAPhotoAdded() {
        signIn(); click("Rapports"); click("Rapports VMC"); click("Ouvrir le dossier")
        rule.onNodeWithText("Appartement 2").assertIsDisplayed()
        click("Modifier · remarques · photos", 1)
        rule.onNodeWithText("Bouche à remplacer au prochain passage.").assertIsDisplayed()
        // Toggles the row's completion switch, then saves the row.
        rule.onNode(isToggleable()).performClick(); click("Enregistrer la ligne")
        // get().result is read at once, so the row edit must already be readable in Firestore when
        // this line runs.
        val edit = FirebaseFirestore.getInstance().document("vmcRowEdits/residence-des-pins-1-5").get().result.data!!
        assertEquals(true, edit["completed"])
        click("Modifier · remarques · photos", 1)
        click("Caméra")
        // Returns a camera result that carries a 16 by 16 bitmap in the data extra, where the
        // image-capture intent puts its thumbnail.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)))
        rule.waitForIdle()
        rule.onNode(hasSetTextAction() and hasText("Ajouter une remarque")).performTextInput("Filtre changé")
        click("Ajouter la remarque")
        rule.onNodeWithText("Filtre changé").assertIsDisplayed()
        val remark = FirebaseFirestore.getInstance().collection("vmcRemarks").whereEqualTo("text", "Filtre changé").get().result.documents.single()
        // The remark stored in vmcRemarks holds exactly one photo, the one taken above.
        assertEquals(1, (remark.get("photos") as List<*>).size)
    }
}
