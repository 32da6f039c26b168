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
     * The receiver is RowScope because Material 3 button content slots take RowScope.() -> Unit.
     * The lambdas typed () -> Unit fit slots without that receiver. Neither kind compiles in the
     * other's slot, so keep the type when moving text between them.
     */
    internal val `lambda-1`: @Composable RowScope.() -> Unit =
        { Text("Créer le rapport") }
    
    internal val `lambda-2`: @Composable () -> Unit =
        { Text("Nouveau rapport") }
    
    internal val `lambda-3`: @Composable () -> Unit =
        { Text("Nom du client ou du site") }
    
    internal val `lambda-4`: @Composable () -> Unit =
        { Text("Adresse") }
    
    internal val `lambda-5`: @Composable RowScope.() -> Unit =
        { Text("Annuler") }
    
    internal val `lambda-6`: @Composable () -> Unit =
        { Text("Clients EBP") }
    
    internal val `lambda-7`: @Composable () -> Unit =
        { Text("Nom, code client ou ville") }
    
    internal val `lambda-8`: @Composable RowScope.() -> Unit =
        { Text("Afficher la suite") }
    
    internal val `lambda-9`: @Composable RowScope.() -> Unit =
        { Text("Fermer") }
    
    internal val `lambda-10`: @Composable RowScope.() -> Unit =
        { Text("← Tous les rapports") }
    
    internal val `lambda-11`: @Composable () -> Unit =
        { Text("Réponse") }
    
    internal val `lambda-12`: @Composable RowScope.() -> Unit =
        { Text("Terminer et envoyer") }
    
    internal val `lambda-13`: @Composable RowScope.() -> Unit =
        { Text("Envoyer sans tarifs") }
    
    internal val `lambda-14`: @Composable RowScope.() -> Unit =
        { Text("Continuer la rédaction") }
    
    internal val `lambda-15`: @Composable () -> Unit =
        { Text("Rapport PDF prêt") }
    
    /**
     * Text soft-wraps by default with no line limit, so this sentence spans several lines unless
     * the caller sets maxLines.
     */
    internal val `lambda-16`: @Composable () -> Unit =
        { Text("Enregistrez le fichier sur la tablette ou choisissez l’application avec laquelle l’envoyer au client.") }
    
    internal val `lambda-17`: @Composable RowScope.() -> Unit =
        { Text("Enregistrer le PDF") }
    
    internal val `lambda-18`: @Composable RowScope.() -> Unit =
        { Text("Envoyer au client") }
    
    internal val `lambda-19`: @Composable RowScope.() -> Unit =
        { Text("Retirer") }
    
    internal val `lambda-20`: @Composable () -> Unit =
        { Text("Matériel utilisé") }
    
    internal val `lambda-21`: @Composable () -> Unit =
        { Text("Quantité") }
    
    internal val `lambda-22`: @Composable RowScope.() -> Unit =
        { Text("Ajouter une ligne") }
    
    /**
     * Same text as lambda-19, kept as its own instance; both must be edited to stay in step.
     */
    internal val `lambda-23`: @Composable RowScope.() -> Unit =
        { Text("Retirer") }
    
    internal val `lambda-24`: @Composable RowScope.() -> Unit =
        { Text("Galerie") }
    
    internal val `lambda-25`: @Composable RowScope.() -> Unit =
        { Text("Valider la signature") }
    
    /**
     * Same text as lambda-5 but a separate instance, so editing one label leaves the other
     * unchanged.
     */
    internal val `lambda-26`: @Composable RowScope.() -> Unit =
        { Text("Annuler") }
    
    internal val `lambda-27`: @Composable () -> Unit =
        { Text("Signature du client") }
    
    internal val `lambda-28`: @Composable RowScope.() -> Unit =
        { Text("Effacer et recommencer") }
}
