// Stand-in for the push registration that Google Play services does on a phone, which cannot be had
// here: the install's registration token, as the optional FirebaseInstanceIdInternal component that
// the real firebase-messaging takes its token from. The token is a random id made once per install
// (per process here) and made anew after deleteToken; listeners hear of each new token.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal
import java.util.UUID

class FirebaseInstanceId : FirebaseInstanceIdInternal {
    private val id = UUID.randomUUID().toString()
    private var token: String? = null
    private val listeners = mutableListOf<FirebaseInstanceIdInternal.NewTokenListener>()

    override fun getId(): String = id

    override fun getToken(): String {
        val made = synchronized(this) {
            token?.let { return it }
            // Made locally from a random UUID, unlike Firebase, which gets the token by
            // registering with its servers.
            UUID.randomUUID().toString().replace("-", "").also { token = it }
        }
        synchronized(this) { listeners.toList() }.forEach { it.onNewToken(made) }
        return made
    }

    override fun getTokenTask(): Task<String> = Tasks.forResult(getToken())

    override fun deleteToken(senderId: String, scope: String) {
        // Ignores senderId and scope and drops the one token, where Firebase deletes only the
        // token of that sender and scope.
        synchronized(this) { token = null }
    }

    override fun addNewTokenListener(listener: FirebaseInstanceIdInternal.NewTokenListener) {
        synchronized(this) { listeners.add(listener) }
    }
}

/** Registers the stand-in with Firebase's components; listed in the manifest's ComponentDiscoveryService. */
class InstanceIdRegistrar : ComponentRegistrar {
    override fun getComponents(): List<Component<*>> =
        listOf(Component.builder(FirebaseInstanceIdInternal::class.java).factory { FirebaseInstanceId() }.build())
}
