/*
 * Saves the device's messaging token in Firestore under notifications/<uid> for the signed-in
 * user, merging it into any fields already stored there.
 */
package com.fenmevan.frigatecctv.helpers

import android.util.Log
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.SetOptions
import com.fenmevan.frigatecctv.MainApp

class FirestoreHelper {
    fun storeToken(token: String) {
        Log.d("FirestoreHelper", "TOKEN is $token")
        val db = MainApp.firestore
        val currentUser: FirebaseUser? = MainApp.currentUser
        // A user must be signed in; if none is, this throws.
        val userUid = currentUser!!.uid
        val data: MutableMap<String, String> = HashMap()
        data["token"] = token

        val docRef = db.collection("notifications").document(userUid)

        // The returned task is not awaited, so this returns before the write completes.
        docRef.set(data, SetOptions.merge())
    }
}
