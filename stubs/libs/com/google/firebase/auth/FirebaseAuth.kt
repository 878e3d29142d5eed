// Stand-in for Firebase Authentication, a sign-in service that cannot be had here: only the members
// the app calls. Anonymous sign-in always succeeds with a new user and a fresh uid, kept in memory.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInAnonymously(): Task<AuthResult> {
        val user = FirebaseUser(UUID.randomUUID().toString().replace("-", ""), null)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class AuthResult(val user: FirebaseUser?)

class FirebaseUser(val uid: String, val displayName: String?) {
    /**
     * Returns a token made from the uid at once, where Firebase fetches a signed ID token from its
     * servers.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult("local-$uid"))
}

class GetTokenResult(val token: String?)
