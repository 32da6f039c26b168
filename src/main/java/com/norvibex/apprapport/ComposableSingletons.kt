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
internal object `ComposableSingletons$ReportsScreenKt` {
    /**
     * Has no receiver, so it can go in a text field's placeholder or label slot. The trailing
     * ellipsis marks it as a hint rather than a value.
     */
    val `lambda$-1144825352`: @Composable (() -> Unit) = {
        Text("Client, ville, chantier\u2026")
    }
    /**
     * A null contentDescription makes the icon decorative, so accessibility services skip it.
     */
    val `lambda$-881128327`: @Composable (() -> Unit) = {
        Icon(Icons.Outlined.Search, contentDescription = null)
    }
    val `lambda$1551698195`: @Composable (() -> Unit) = {
        Text("Nom du client ou du site")
    }
    val `lambda$-1849764927`: @Composable (() -> Unit) = {
        Text("Adresse du chantier")
    }
    /**
     * The RowScope receiver is required by row-based slots. Passing a plain `() -> Unit` here
     * would not type-check.
     */
    val `lambda$-1440600659`: @Composable (RowScope.() -> Unit) = {
        Text("Importer un mod\u00e8le local")
    }
    /**
     * The lambda at 70 shows the same text but is a separate instance, so editing one label leaves
     * the other unchanged.
     */
    val `lambda$1680121629`: @Composable (RowScope.() -> Unit) = {
        Text("Fermer")
    }
    val `lambda$148648822`: @Composable (() -> Unit) = {
        Text("Clients EBP")
    }
    val `lambda$1670786821`: @Composable (() -> Unit) = {
        Text("Nom, code client ou ville")
    }
    val `lambda$-1729486480`: @Composable (RowScope.() -> Unit) = {
        Text("Afficher la suite")
    }
    val `lambda$598718125`: @Composable (RowScope.() -> Unit) = {
        Text("\u2190 Tous les rapports")
    }
    val `lambda$644908048`: @Composable (RowScope.() -> Unit) = {
        Text("\u2190 Pr\u00e9c.")
    }
    val `lambda$-1218153964`: @Composable (RowScope.() -> Unit) = {
        Text("Changer la prestation")
    }
    val `lambda$1385886131`: @Composable (() -> Unit) = {
        Text("En norme")
    }
    val `lambda$1200234410`: @Composable (() -> Unit) = {
        Text("Hors norme")
    }
    val `lambda$-459473385`: @Composable (() -> Unit) = {
        Text("R\u00e9ponse")
    }
    val `lambda$437647003`: @Composable (RowScope.() -> Unit) = {
        Text("Terminer et envoyer")
    }
    val `lambda$1470338165`: @Composable (RowScope.() -> Unit) = {
        Text("Envoyer sans tarifs")
    }
    val `lambda$-1373711681`: @Composable (RowScope.() -> Unit) = {
        Text("Retour")
    }
    val `lambda$-328385996`: @Composable (RowScope.() -> Unit) = {
        Text("Continuer")
    }
    val `lambda$-1137844621`: @Composable (RowScope.() -> Unit) = {
        Text("Fermer")
    }
    val `lambda$1474403916`: @Composable (() -> Unit) = {
        Text("Aper\u00e7u PDF \u00b7 Sp\u00e9cimen")
    }
    val `lambda$1819600232`: @Composable (RowScope.() -> Unit) = {
        Text("Continuer la r\u00e9daction")
    }
    val `lambda$-1613179537`: @Composable (RowScope.() -> Unit) = {
        Text("Partager le PDF")
    }
    val `lambda$-1593638415`: @Composable (RowScope.() -> Unit) = {
        Text("Enregistrer le PDF")
    }
    val `lambda$1358036406`: @Composable (() -> Unit) = {
        Text("Rapport PDF pr\u00eat")
    }
    /**
     * This long sentence suits a dialog's body slot. As a plain Text it wraps over several lines,
     * with no limit set here.
     */
    val `lambda$1367806967`: @Composable (() -> Unit) = {
        Text("Choisissez une application pour partager le PDF. Fumo ne peut pas confirmer sa livraison par cette application.")
    }
    val `lambda$44564625`: @Composable (RowScope.() -> Unit) = {
        Text("Retirer")
    }
    val `lambda$-777292841`: @Composable (() -> Unit) = {
        Text("Mat\u00e9riel utilis\u00e9")
    }
    val `lambda$-102105266`: @Composable (() -> Unit) = {
        Text("Quantit\u00e9")
    }
    val `lambda$682281658`: @Composable (RowScope.() -> Unit) = {
        Text("Ajouter une ligne")
    }
    /**
     * Identical to the label at 91 but kept as its own instance. Each place that uses it can be
     * reworded independently.
     */
    val `lambda$727510291`: @Composable (RowScope.() -> Unit) = {
        Text("Retirer")
    }
    val `lambda$1881880603`: @Composable (RowScope.() -> Unit) = {
        Text("Galerie")
    }
    val `lambda$280480870`: @Composable (RowScope.() -> Unit) = {
        Text("Valider la signature")
    }
    val `lambda$-812154332`: @Composable (RowScope.() -> Unit) = {
        Text("Annuler")
    }
    val `lambda$-1445770241`: @Composable (() -> Unit) = {
        Text("Signature du client")
    }
    /**
     * Along with the labels at 109, 112 and 115, this covers the signature capture controls. Any
     * behaviour tied to these buttons lives in the code that passes them as content.
     */
    val `lambda$-960612725`: @Composable (RowScope.() -> Unit) = {
        Text("Effacer et recommencer")
    }
}
