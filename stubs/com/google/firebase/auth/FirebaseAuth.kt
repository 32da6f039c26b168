/*
 * Stand-in for Firebase Auth (not served by any registry; a sign-in service, so a plain stand-in):
 * accounts come from the stand-in project data. The JVM system property "standin.account" names
 * the uid signed in at start, as the real SDK keeps a signed-in account across restarts.
 * Listeners are called at once on add, then on every change, on the main thread.
 */
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import standin.StandInProject

class FirebaseAuth private constructor() {
    fun interface AuthStateListener { fun onAuthStateChanged(auth: FirebaseAuth) }

    private val listeners = mutableListOf<AuthStateListener>()
    private val main = Handler(Looper.getMainLooper())
    var currentUser: FirebaseUser? = System.getProperty("standin.account")?.let { StandInProject.accounts[it] }?.let(::FirebaseUser)
        private set

    fun addAuthStateListener(listener: AuthStateListener) { listeners += listener; main.post { if (listener in listeners) listener.onAuthStateChanged(this) } }
    fun removeAuthStateListener(listener: AuthStateListener) { listeners -= listener }

    fun signInWithCustomToken(token: String): Task<AuthResult> {
        val uid = issuedTokens[token] ?: return Tasks.forException(FirebaseAuthException("ERROR_INVALID_CUSTOM_TOKEN", "Jeton de connexion invalide."))
        return signIn(uid)
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val account = StandInProject.accounts.values.firstOrNull { it["email"] == credential.idToken }
            ?: return Tasks.forException(FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "Compte Google inconnu."))
        return signIn(account["uid"].toString())
    }

    fun signOut() { currentUser = null; changed() }

    private fun signIn(uid: String): Task<AuthResult> {
        val user = FirebaseUser(StandInProject.accounts.getValue(uid)); currentUser = user; changed()
        return Tasks.forResult(AuthResult(user))
    }

    private fun changed() = listeners.toList().forEach { listener -> main.post { listener.onAuthStateChanged(this) } }

    companion object {
        private val shared by lazy { FirebaseAuth() }
        /** Custom tokens issued by the backend stand-in, mapped to the uid they sign in. */
        val issuedTokens = mutableMapOf<String, String>()
        @JvmStatic fun getInstance(): FirebaseAuth = shared
    }
}

class FirebaseUser(private val account: Map<String, Any?>) {
    val uid: String get() = account["uid"].toString()
    val displayName: String? get() = account["displayName"] as? String
    val email: String? get() = account["email"] as? String
    @Suppress("UNCHECKED_CAST")
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> =
        Tasks.forResult(GetTokenResult((StandInProject.accounts[uid]?.get("claims") as? Map<String, Any?>).orEmpty()))
}

class GetTokenResult(val claims: Map<String, Any?>)
class AuthResult(val user: FirebaseUser?)
class AuthCredential(val idToken: String?, val accessToken: String?)
class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)

object GoogleAuthProvider {
    @JvmStatic fun getCredential(idToken: String?, accessToken: String?) = AuthCredential(idToken, accessToken)
}
