// Stand-in for Cloud Functions. Its one function the app calls, verifyPurchase, is the purchase
// verification server, which cannot be had here: every call fails, so no purchase is ever verified.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFunctions private constructor() {
    fun getHttpsCallable(name: String) = HttpsCallableReference(name)

    companion object {
        private val instance = FirebaseFunctions()

        @JvmStatic
        fun getInstance(): FirebaseFunctions = instance
    }
}

class HttpsCallableReference internal constructor(private val name: String) {
    /**
     * Always fails, unlike Firebase, which runs the named function on its servers.
     */
    fun call(data: Any?): Task<HttpsCallableResult> =
        Tasks.forException(IllegalStateException("Cloud Functions are not available: $name refused"))
}

class HttpsCallableResult internal constructor(val data: Any?)
