/*
 * Helpers shared by the Robolectric tests: they start the NVR test server, write app preferences,
 * and drive Robolectric's paused main looper, which runs posted work only when a test idles it.
 */
package com.fenmevan.frigatecctv

import android.os.Looper
import androidx.preference.PreferenceManager
import com.fenmevan.frigatecctv.ui.MainActivity
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.time.Duration

/** Starts a fresh NVR server stand-in (stubs/nvr) on a free port and points the app's settings at it. */
fun startNvr(user: String = "", password: String = "") {
    // Port 0 lets the system pick a free port; the socket closes at once, so the server can bind
    // that port.
    val port = ServerSocket(0).use { it.localPort }
    System.setProperty("nvr.port", "$port")
    System.setProperty("nvr.user", user)
    System.setProperty("nvr.password", password)
    // main reads the nvr.* properties set just above, so they must be set before this call.
    Class.forName("NvrServer").getMethod("main", Array<String>::class.java).invoke(null, arrayOf<String>())
    setPref("port", "$port")
}

fun setPref(key: String, value: Any) {
    val editor = PreferenceManager.getDefaultSharedPreferences(MainApp.appContext).edit()
    if (value is Boolean) editor.putBoolean(key, value) else editor.putString(key, value.toString())
    editor.commit()
}

/** Runs the main looper until the condition holds, while replies come back on other threads. */
fun waitFor(what: String, condition: () -> Boolean) {
    // Each of the 100 rounds moves the looper clock on by 50 ms and sleeps 50 ms of real time, so
    // replies get about five seconds before the test fails.
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        Thread.sleep(50)
    }
    fail("Timed out waiting for $what")
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** MainActivity as it opens for a user who signed in earlier. */
fun signedInMain(): MainActivity {
    Firebase.auth.signOut()
    Firebase.auth.signInAnonymously()
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
    idle()
    return main
}
