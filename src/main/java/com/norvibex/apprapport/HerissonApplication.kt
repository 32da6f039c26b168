/*
 * At process start, initializes Firebase, installs App Check, then registers the "team"
 * notification channel.
 */
package com.norvibex.apprapport

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.google.firebase.FirebaseApp

class HerissonApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs first, because App Check needs an initialized default Firebase app.
        FirebaseApp.initializeApp(this)
        AppCheckInstaller.install()
        // Creating an existing channel again on each launch does nothing harmful; Android keeps
        // the user's importance settings.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("team", "Équipe et demandes", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }
}
