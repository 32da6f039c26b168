/*
 * Stand-in for the app's own callable backend (Cloud Functions, region europe-west1), a server that
 * can't be had here: one handler per callable the app calls, run as the signed-in account on the
 * stand-in project data, so that results reach the app through its Firestore listeners.
 */
package standin

import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.FirebaseFunctionsException.Code

object Backend {
    /** A handler gets the caller's uid (null when signed out) and the call's data. */
    val handlers: Map<String, (String?, Map<String, Any?>) -> Any?> = mapOf(
        "registerDevice" to { uid, data -> signedIn(uid); StandInProject.write("devices/${data["token"]}", mapOf("ownerId" to uid, "platform" to data["platform"])); mapOf("ok" to true) },
    )

    fun fail(code: Code, message: String): Nothing = throw FirebaseFunctionsException(message, code)

    fun signedIn(uid: String?): Map<String, Any?> = uid?.let { StandInProject.accounts[it] } ?: fail(Code.UNAUTHENTICATED, "Connexion requise.")
}
