package com.norvibex.apprapport

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import android.app.Activity

/**
 * Connexion Google Agenda ; si Google demande une résolution, l'intent est lancé via [launcher].
 */
internal suspend fun connectAgenda(
    agenda: GoogleAgenda,
    activity: Activity,
    launcher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>
) {
    // The callback only launches the pending intent's sender. Its outcome comes back later through
    // the launcher's result callback, not from this call.
    agenda.connect(activity) { pendingIntent ->
        launcher.launch(IntentSenderRequest.Builder(pendingIntent.intentSender).build())
    }
}
