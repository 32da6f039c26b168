package com.norvibex.apprapport

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Runs what the main looper has queued: listener callbacks and launched coroutines. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The device's network: validated (online) or not; the store recomputes `online` on the callback. */
fun network(validated: Boolean) {
    val connectivity = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities) }
    idle()
}

private var viewModels = ViewModelStore()

/** A store as the activity gets it; cleared (listeners removed) by signOutAll. */
fun newStore(): TerrainStore {
    val app = ApplicationProvider.getApplicationContext<Application>()
    return ViewModelProvider(viewModels, ViewModelProvider.AndroidViewModelFactory(app))[java.util.UUID.randomUUID().toString(), TerrainStore::class.java].also { idle() }
}

/** A store signed in with an account of the stand-in data, as the Google sign-in path does. */
fun signedInStore(email: String): TerrainStore {
    network(true)
    FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(email, null))
    return newStore()
}

fun signOutAll() {
    viewModels.clear(); viewModels = ViewModelStore()
    FirebaseAuth.getInstance().signOut(); idle()
}

const val technician = "lucas.petit@atelier-exemple.example"
const val admin = "camille.martin@atelier-exemple.example"
const val responsable = "julien.bernard@atelier-exemple.example"

/** The store the activity's screens use. */
val AndroidComposeTestRule<*, MainActivity>.store get() = ViewModelProvider(activity)[TerrainStore::class.java]

/** Clicks the index-th node showing text, scrolled into view where it sits in a scrolling column. */
fun AndroidComposeTestRule<*, MainActivity>.click(text: String, index: Int = 0) {
    val node = onAllNodesWithText(text)[index]
    runCatching { node.performScrollTo() }
    node.performClick(); waitForIdle()
}

/** Signs in while the app runs, online, as the Google sign-in path does. */
fun AndroidComposeTestRule<*, MainActivity>.signIn(email: String) {
    network(true)
    FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(email, null))
    waitForIdle()
}

fun AndroidComposeTestRule<*, MainActivity>.signOut() { runCatching { store.logout() }; FirebaseAuth.getInstance().signOut(); idle() }
