/*
 * Stand-in for Cloud Functions for Firebase (not served by any registry): a callable runs the
 * backend stand-in's handler of that name (standin.Backend) as the signed-in account. An unknown
 * name, a missing account or a refused request fails with FirebaseFunctionsException. The answer
 * comes at once, or latencyMillis later on the main thread, as over a network.
 */
package com.google.firebase.functions

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import standin.Backend

class FirebaseFunctions private constructor(val region: String) {
    fun getHttpsCallable(name: String) = HttpsCallableReference(name)

    companion object {
        private val instances = mutableMapOf<String, FirebaseFunctions>()
        @JvmStatic fun getInstance(region: String): FirebaseFunctions = instances.getOrPut(region) { FirebaseFunctions(region) }
        var latencyMillis = 0L
    }
}

class HttpsCallableReference internal constructor(private val name: String) {
    fun call(data: Any?): Task<HttpsCallableResult> {
        val answer = answer(data)
        if (FirebaseFunctions.latencyMillis == 0L) return answer
        val later = TaskCompletionSource<HttpsCallableResult>()
        Handler(Looper.getMainLooper()).postDelayed({ if (answer.isSuccessful) later.setResult(answer.result) else later.setException(answer.exception!!) }, FirebaseFunctions.latencyMillis)
        return later.task
    }

    private fun answer(data: Any?): Task<HttpsCallableResult> = try {
        val handler = Backend.handlers[name] ?: throw FirebaseFunctionsException("NOT_FOUND", FirebaseFunctionsException.Code.NOT_FOUND)
        @Suppress("UNCHECKED_CAST")
        Tasks.forResult(HttpsCallableResult(handler(FirebaseAuth.getInstance().currentUser?.uid, (data as? Map<String, Any?>).orEmpty())))
    } catch (e: FirebaseFunctionsException) {
        Tasks.forException(e)
    }
}

class HttpsCallableResult(val data: Any?)

class FirebaseFunctionsException(message: String, val code: Code, val details: Any? = null) : Exception(message) {
    enum class Code { OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS, PERMISSION_DENIED, RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE, UNIMPLEMENTED, INTERNAL, UNAVAILABLE, DATA_LOSS, UNAUTHENTICATED }
}
