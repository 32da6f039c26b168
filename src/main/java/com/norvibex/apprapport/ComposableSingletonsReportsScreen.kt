/*
 * Holds the fixed French labels and titles of the reports screen as Compose lambdas, each stored
 * in a val so that one instance serves every use. Lambdas typed RowScope.() -> Unit can only be
 * passed to slots that supply a RowScope receiver, such as Material 3 button content. The plain ()
 * -> Unit ones fit title, text and label slots. Every lambda emits one Text with a literal string,
 * so wording is changed here.
 */
package com.norvibex.apprapport

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by `ReportsScreen.kt`. Each one is created once
 * and reused, so the same instance is passed on every recomposition.
 */
object ComposableSingletonsReportsScreen {
    /**
     * The RowScope receiver lets this fill a row-scoped content slot, although emitting Text uses
     * no RowScope members.
     */
    internal val createReportLabel: @Composable RowScope.() -> Unit =
        { Text("Créer le rapport") }
    
    /**
     * This is a plain lambda with no receiver, so it fits a title slot rather than a button row.
     */
    internal val newReportTitle: @Composable () -> Unit =
        { Text("Nouveau rapport") }
    
    internal val clientNameLabel: @Composable () -> Unit =
        { Text("Nom du client ou du site") }
    
    internal val addressLabel: @Composable () -> Unit =
        { Text("Adresse") }
    
    internal val cancelLabel: @Composable RowScope.() -> Unit =
        { Text("Annuler") }
    
    internal val clientsEbpTitle: @Composable () -> Unit =
        { Text("Clients EBP") }
    
    /**
     * Hint text naming what can be typed into the client search field.
     */
    internal val clientSearchLabel: @Composable () -> Unit =
        { Text("Nom, code client ou ville") }
    
    internal val showMoreLabel: @Composable RowScope.() -> Unit =
        { Text("Afficher la suite") }
    
    internal val closeLabel: @Composable RowScope.() -> Unit =
        { Text("Fermer") }
    
    /**
     * The arrow is part of the literal string, not a separate icon.
     */
    internal val allReportsLabel: @Composable RowScope.() -> Unit =
        { Text("← Tous les rapports") }
    
    internal val answerLabel: @Composable () -> Unit =
        { Text("Réponse") }
    
    internal val finishAndSendLabel: @Composable RowScope.() -> Unit =
        { Text("Terminer et envoyer") }
    
    internal val sendWithoutPricingLabel: @Composable RowScope.() -> Unit =
        { Text("Envoyer sans tarifs") }
    
    internal val keepWritingLabel: @Composable RowScope.() -> Unit =
        { Text("Continuer la rédaction") }
    
    internal val pdfReadyTitle: @Composable () -> Unit =
        { Text("Rapport PDF prêt") }
    
    /**
     * This is the only multi-sentence text in the object, and as a plain lambda it fits a
     * body-text slot.
     */
    internal val pdfReadyText: @Composable () -> Unit =
        { Text("Enregistrez le fichier sur la tablette ou choisissez l’application avec laquelle l’envoyer au client.") }
    
    internal val savePdfLabel: @Composable RowScope.() -> Unit =
        { Text("Enregistrer le PDF") }
    
    internal val sendToClientLabel: @Composable RowScope.() -> Unit =
        { Text("Envoyer au client") }
    
    internal val removeLabel: @Composable RowScope.() -> Unit =
        { Text("Retirer") }
    
    /**
     * This is a plain lambda, usable where a label or heading slot takes no receiver.
     */
    internal val materialsUsedLabel: @Composable () -> Unit =
        { Text("Matériel utilisé") }
    
    internal val quantityLabel: @Composable () -> Unit =
        { Text("Quantité") }
    
    internal val addLineLabel: @Composable RowScope.() -> Unit =
        { Text("Ajouter une ligne") }
    
    /**
     * Same text as removeLabel, kept as its own instance; both must be edited to stay in step.
     */
    internal val secondRemoveLabel: @Composable RowScope.() -> Unit =
        { Text("Retirer") }
    
    internal val galleryLabel: @Composable RowScope.() -> Unit =
        { Text("Galerie") }
    
    internal val validateSignatureLabel: @Composable RowScope.() -> Unit =
        { Text("Valider la signature") }
    
    /**
     * Same text as cancelLabel but a separate instance, so editing one label leaves the other
     * unchanged.
     */
    internal val secondCancelLabel: @Composable RowScope.() -> Unit =
        { Text("Annuler") }
    
    /**
     * This is a plain lambda, so it fits a title slot.
     */
    internal val clientSignatureTitle: @Composable () -> Unit =
        { Text("Signature du client") }
    
    /**
     * This is row-scoped like the other action labels, so it needs a slot that provides RowScope.
     */
    internal val clearAndRestartLabel: @Composable RowScope.() -> Unit =
        { Text("Effacer et recommencer") }
}
