/*
 * Robolectric tests that open MainActivity, sign in and out through its views and drawer, and
 * check both the screen and the records the app keeps in the Firestore stub. Every test signs out
 * first, so it starts without a user whatever ran before. After each action it calls idle(), so
 * that posted fragment transactions and Task listeners have run before it asserts.
 */
package com.fenmevan.frigatecctv

import android.widget.TextView
import com.fenmevan.frigatecctv.ui.MainActivity
import com.fenmevan.frigatecctv.ui.fragments.CameraFragment
import com.fenmevan.frigatecctv.ui.fragments.loginFragment
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    /**
     * Returns the fields of the user's notifications document, or null when there is none; idle()
     * runs the success listener on the main looper before data is read.
     */
    private fun document(uid: String): Map<String, Any?>? {
        var data: Map<String, Any?>? = null
        FirebaseFirestore.getInstance().collection("notifications").document(uid).get()
            .addOnSuccessListener { data = it.data }
        idle()
        return data
    }

    @Test
    fun signInFromTheLoginScreenThenSignOutFromTheDrawer() {
        Firebase.auth.signOut()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        idle()
        val fragments = main.supportFragmentManager
        assertTrue(fragments.fragments.any { it is loginFragment })

        main.findViewById<TextView>(R.id.signInButton).performClick()
        idle()
        val user = Firebase.auth.currentUser!!
        assertEquals(user, MainApp.currentUser)
        val header = main.findViewById<TextView>(R.id.userDetails).text.toString()
        // The header text is also the failure message, so a mismatch shows what the header held.
        assertTrue(header, header.endsWith("(${user.uid})"))
        assertTrue(fragments.findFragmentByTag("cameraFrag") is CameraFragment)
        assertFalse(fragments.fragments.any { it is loginFragment })

        val drawer = main.findViewById<NavigationView>(R.id.drawerNavMenu)
        assertFalse(drawer.menu.findItem(R.id.menuItem_SignIn).isVisible)
        drawer.menu.performIdentifierAction(R.id.menuItem_SignOut, 0)
        idle()
        assertNull(Firebase.auth.currentUser)
        assertTrue(fragments.fragments.any { it is loginFragment })
        assertTrue(drawer.menu.findItem(R.id.menuItem_SignIn).isVisible)
    }

    @Test
    fun deviceTokenIsStoredUnderTheUserAndKeepsOtherFields() {
        Firebase.auth.signOut()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        idle()
        main.findViewById<TextView>(R.id.signInButton).performClick()
        val uid = Firebase.auth.currentUser!!.uid
        // set() replaces any earlier document with one that holds only active; after idle() the
        // app's token must sit beside that field, not replace it.
        FirebaseFirestore.getInstance().collection("notifications").document(uid).set(mapOf("active" to "true"))
        idle()
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals(mapOf("active" to "true", "token" to token), document(uid))
    }

    @Test
    fun proUsersGetANotificationDocumentAndFreeUsersNone() {
        val free = signedInMain()
        free.createNotifications()
        idle()
        assertNull(document(MainApp.currentUser!!.uid)?.get("active"))

        // With a pro token in prefs, the activity opened next must create the document with active
        // as the string true.
        MainApp.prefs.setProVersion("test-token")
        // signedInMain signs in a new anonymous user with a new uid, so this check reads a
        // different document from the free user's.
        signedInMain()
        assertEquals("true", document(MainApp.currentUser!!.uid)!!["active"])
    }
}
