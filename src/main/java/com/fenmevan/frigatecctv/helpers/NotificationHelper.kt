/*
 * Asks Firebase Messaging for the current registration token asynchronously and, once it arrives,
 * stores it in Firestore through FirestoreHelper.
 */
package com.fenmevan.frigatecctv.helpers

import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging

class NotificationHelper() {
    fun registerDevice() {
        // The listener runs later, when the token task finishes; if it fails, only a warning is
        // logged and nothing is stored.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener<String> {
            if (!it.isSuccessful) {
                Log.w(
                    "Notification",
                    "Fetching FCM registration token failed :  " + it.exception,
                    it.exception
                )
                return@OnCompleteListener
            }
            val token = it.result
            Log.d("Notification", "Token is $token")

        // storeToken requires a signed-in user at the moment the callback runs.
        var helper = FirestoreHelper()
        helper.storeToken(token)

        })

    }
}
