/*
 * Renders the Android self-update interface in Compose: a slim banner and a full update screen.
 * Both read state from the same AndroidUpdates object and call its actions; neither holds state of
 * its own. The banner's button hands control to the screen through the open callback. The screen
 * walks the user through checking for a version, downloading it with progress and a cancel option,
 * and installing once a downloaded file is ready.
 */
package com.norvibex.apprapport

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun UpdateBanner(updates: AndroidUpdates, open: () -> Unit) {
    // Returning before any layout emits nothing, so the banner takes no space unless an update is
    // both available and compatible.
    if (!updates.available || !updates.compatible) return
    Surface(Modifier.fillMaxWidth(), color = Yellow) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(Icons.Outlined.SystemUpdate, null)
            // The weight(1f) modifier gives the text all leftover row width, which keeps the Voir
            // button pinned to the end of the row.
            Text("Nouvelle version ${updates.latest?.versionName} disponible", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            TextButton(open) { Text("Voir") }
        }
    }
}

@Composable
fun UpdatesScreen(updates: AndroidUpdates, close: () -> Unit) {
    val context = LocalContext.current
    PageColumn {
        TextButton(close) { Text("← Retour") }
        Text("Mises à jour", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        TerrainCard {
            Icon(Icons.Outlined.SystemUpdate, null, Modifier.size(32.dp), tint = Ink)
            Text("Hérisson du Velay", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text("Version installée : 1.0.16 (17)")
            // The up-to-date message appears only after a finished check found nothing. Before any
            // check has run, neither the progress bar nor the message shows.
            if (updates.checking) { LinearProgressIndicator(Modifier.fillMaxWidth()); Text("Recherche d’une nouvelle version…") }
            else if (updates.checked && !updates.available) Text("Votre application est à jour.", color = Ink)
            // Disabled while a check or download is running, so a second check cannot start on top
            // of either.
            OutlinedButton({ updates.check(true) }, enabled = !updates.checking && !updates.downloading) { Text("Vérifier") }
        }
        // The card appears only when latest is non-null and available is true.
        updates.latest?.takeIf { updates.available }?.let { info ->
            TerrainCard {
                Text("Version ${info.versionName}", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                // Integer division by 1_048_576 (1024 × 1024) truncates, so 5,500,000 bytes shows
                // as 5 Mo.
                Text("Téléchargement : ${info.sizeBytes / 1_048_576} Mo")
                if (info.notes.isNotBlank()) Text(info.notes)
                // Branch order sets priority: incompatibility hides every download control, then
                // an active download, then a ready file, and otherwise the download button.
                if (!updates.compatible) Text("Cette version nécessite une version Android plus récente.", color = MaterialTheme.colorScheme.error)
                else if (updates.downloading) {
                    // Progress is read as a 0–100 value, so 42 becomes 0.42 of the bar.
                    LinearProgressIndicator({ updates.progress / 100f }, Modifier.fillMaxWidth())
                    Text("Téléchargement : ${updates.progress} %")
                    TextButton({ updates.cancelDownload() }) { Text("Annuler") }
                } else if (updates.ready != null) {
                    Text("Le fichier est téléchargé et vérifié.")
                    // The button is disabled while installing, and its label switches to show that
                    // work is under way.
                    Button({ updates.install(context) }, enabled = !updates.installing) { Text(if (updates.installing) "Vérification…" else "Installer la mise à jour") }
                } else Button({ updates.download() }, enabled = !updates.checking) { Text("Télécharger") }
            }
        }
        // Blank strings show nothing, so these messages appear only once the update object sets
        // them.
        if (updates.information.isNotBlank()) Text(updates.information, color = Ink)
        if (updates.error.isNotBlank()) Text(updates.error, color = MaterialTheme.colorScheme.error)
        Text("Les nouvelles versions sont recherchées à l’ouverture de l’app. Le téléchargement démarre uniquement à votre demande. Android vous demandera de confirmer l’installation. Ne désinstallez pas l’ancienne version : vos données seront conservées.", style = MaterialTheme.typography.bodySmall)
    }
}
