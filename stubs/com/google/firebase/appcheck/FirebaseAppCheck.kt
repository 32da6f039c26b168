/*
 * Stand-in for Firebase App Check (not served by any registry): keeps the installed provider
 * factory, which is all the app asks of it.
 */
package com.google.firebase.appcheck

interface AppCheckProviderFactory

class FirebaseAppCheck private constructor() {
    var providerFactory: AppCheckProviderFactory? = null
        private set

    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) { providerFactory = factory }

    companion object {
        private val shared by lazy { FirebaseAppCheck() }
        @JvmStatic fun getInstance(): FirebaseAppCheck = shared
    }
}
