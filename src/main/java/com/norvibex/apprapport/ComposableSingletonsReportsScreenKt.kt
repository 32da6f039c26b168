/*
 * Holds fixed French UI strings and one search icon as composable lambdas for the reports screen.
 * Each value is an object-level val that captures nothing, so the same lambda instance is passed
 * on every recomposition instead of being rebuilt. Values typed `RowScope.() -> Unit` fit slots
 * whose children are laid out in a row, such as the content slot of Material 3 buttons. Plain `()
 * -> Unit` values fit slots like text-field placeholders and labels or dialog titles and bodies.
 */
package com.norvibex.apprapport

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Constant composable contents (labels, placeholders, button texts) used by the reports screen.
internal object ComposableSingletonsReportsScreenKt {
    /**
     * Has no receiver, so it can go in a text field's placeholder or label slot. The trailing
     * ellipsis marks it as a hint rather than a value.
     */
    val searchPlaceholder: @Composable (() -> Unit) = {
        Text("Client, ville, chantier\u2026")
    }
    /**
     * A null contentDescription makes the icon decorative, so accessibility services skip it.
     */
    val searchIcon: @Composable (() -> Unit) = {
        Icon(Icons.Outlined.Search, contentDescription = null)
    }
    val clientNameLabel: @Composable (() -> Unit) = {
        Text("Nom du client ou du site")
    }
    val siteAddressLabel: @Composable (() -> Unit) = {
        Text("Adresse du chantier")
    }
    /**
     * The RowScope receiver is required by row-based slots. Passing a plain `() -> Unit` here
     * would not type-check.
     */
    val importLocalTemplateLabel: @Composable (RowScope.() -> Unit) = {
        Text("Importer un mod\u00e8le local")
    }
    /**
     * secondCloseLabel shows the same text but is a separate instance, so editing one label leaves
     * the other unchanged.
     */
    val closeLabel: @Composable (RowScope.() -> Unit) = {
        Text("Fermer")
    }
    val clientsEbpTitle: @Composable (() -> Unit) = {
        Text("Clients EBP")
    }
    val clientSearchLabel: @Composable (() -> Unit) = {
        Text("Nom, code client ou ville")
    }
    val showMoreLabel: @Composable (RowScope.() -> Unit) = {
        Text("Afficher la suite")
    }
    val allReportsLabel: @Composable (RowScope.() -> Unit) = {
        Text("\u2190 Tous les rapports")
    }
    val previousStepLabel: @Composable (RowScope.() -> Unit) = {
        Text("\u2190 Pr\u00e9c.")
    }
    val changeServiceLabel: @Composable (RowScope.() -> Unit) = {
        Text("Changer la prestation")
    }
    val compliantLabel: @Composable (() -> Unit) = {
        Text("En norme")
    }
    val nonCompliantLabel: @Composable (() -> Unit) = {
        Text("Hors norme")
    }
    val answerLabel: @Composable (() -> Unit) = {
        Text("R\u00e9ponse")
    }
    val finishAndSendLabel: @Composable (RowScope.() -> Unit) = {
        Text("Terminer et envoyer")
    }
    val sendWithoutPricingLabel: @Composable (RowScope.() -> Unit) = {
        Text("Envoyer sans tarifs")
    }
    val backLabel: @Composable (RowScope.() -> Unit) = {
        Text("Retour")
    }
    val continueLabel: @Composable (RowScope.() -> Unit) = {
        Text("Continuer")
    }
    val secondCloseLabel: @Composable (RowScope.() -> Unit) = {
        Text("Fermer")
    }
    val specimenPreviewLabel: @Composable (() -> Unit) = {
        Text("Aper\u00e7u PDF \u00b7 Sp\u00e9cimen")
    }
    val keepWritingLabel: @Composable (RowScope.() -> Unit) = {
        Text("Continuer la r\u00e9daction")
    }
    val sharePdfLabel: @Composable (RowScope.() -> Unit) = {
        Text("Partager le PDF")
    }
    val savePdfLabel: @Composable (RowScope.() -> Unit) = {
        Text("Enregistrer le PDF")
    }
    val pdfReadyTitle: @Composable (() -> Unit) = {
        Text("Rapport PDF pr\u00eat")
    }
    /**
     * This long sentence suits a dialog's body slot. As a plain Text it wraps over several lines,
     * with no limit set here.
     */
    val sharePdfText: @Composable (() -> Unit) = {
        Text("Choisissez une application pour partager le PDF. Fumo ne peut pas confirmer sa livraison par cette application.")
    }
    val removeLabel: @Composable (RowScope.() -> Unit) = {
        Text("Retirer")
    }
    val materialsUsedLabel: @Composable (() -> Unit) = {
        Text("Mat\u00e9riel utilis\u00e9")
    }
    val quantityLabel: @Composable (() -> Unit) = {
        Text("Quantit\u00e9")
    }
    val addLineLabel: @Composable (RowScope.() -> Unit) = {
        Text("Ajouter une ligne")
    }
    /**
     * Identical to removeLabel but kept as its own instance. Each place that uses it can be
     * reworded independently.
     */
    val secondRemoveLabel: @Composable (RowScope.() -> Unit) = {
        Text("Retirer")
    }
    val galleryLabel: @Composable (RowScope.() -> Unit) = {
        Text("Galerie")
    }
    val validateSignatureLabel: @Composable (RowScope.() -> Unit) = {
        Text("Valider la signature")
    }
    val cancelLabel: @Composable (RowScope.() -> Unit) = {
        Text("Annuler")
    }
    val clientSignatureTitle: @Composable (() -> Unit) = {
        Text("Signature du client")
    }
    /**
     * Along with clientSignatureTitle, validateSignatureLabel and cancelLabel, this covers the signature capture controls. Any
     * behaviour tied to these buttons lives in the code that passes them as content.
     */
    val clearAndRestartLabel: @Composable (RowScope.() -> Unit) = {
        Text("Effacer et recommencer")
    }
}
