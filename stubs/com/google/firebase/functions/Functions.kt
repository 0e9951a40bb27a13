// Stand-in for Firebase Functions (com.google.firebase:firebase-functions), members the app calls only.
// A callable is answered in process by the handler registered under its name (the backend stand-in
// com.elrinix.stubs.GoxBackendServer registers getClientSubscriptionJson); an unknown name fails
// with NOT_FOUND, a handler's exception with INTERNAL.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

class FirebaseFunctions private constructor(val region: String) {
    companion object {
        private val instances = ConcurrentHashMap<String, FirebaseFunctions>()

        /** Callable name to handler: data in, result data out. */
        val handlers = ConcurrentHashMap<String, (Any?) -> Any?>()

        fun getInstance(region: String): FirebaseFunctions = instances.getOrPut(region) { FirebaseFunctions(region) }
    }

    fun getHttpsCallable(name: String) = HttpsCallableReference(name)
}

class HttpsCallableReference internal constructor(private val name: String) {
    /**
     * The handler runs on the caller's thread and the Task is already complete on return, whereas
     * the real callable sends an HTTPS request and completes later.
     */
    fun call(data: Any?): Task<HttpsCallableResult> {
        val handler = FirebaseFunctions.handlers[name]
            ?: return Tasks.forException(FirebaseFunctionsException("function $name not found", FirebaseFunctionsException.Code.NOT_FOUND))
        return try {
            Tasks.forResult(HttpsCallableResult(handler(data)))
        } catch (e: FirebaseFunctionsException) {
            Tasks.forException(e)
        } catch (e: Exception) {
            Tasks.forException(FirebaseFunctionsException(e.toString(), FirebaseFunctionsException.Code.INTERNAL))
        }
    }
}

class HttpsCallableResult(val data: Any?)

class FirebaseFunctionsException(message: String, val code: Code) : Exception(message) {
    enum class Code { OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS, PERMISSION_DENIED, RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE, UNIMPLEMENTED, INTERNAL, UNAVAILABLE, DATA_LOSS, UNAUTHENTICATED }
}
