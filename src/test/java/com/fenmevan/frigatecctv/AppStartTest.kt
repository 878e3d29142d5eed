/*
 * Checks the app's start paths under Robolectric: splash to a signed-out MainActivity showing the
 * login screen, purchase attempts that leave pro off with no billing store, the stream and
 * settings screens inflating, the RTMP live view reporting a playback error, and the two-pane
 * layout on large screens.
 */
package com.fenmevan.frigatecctv

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.RuntimeEnvironment
import com.fenmevan.frigatecctv.ui.MainActivity
import com.fenmevan.frigatecctv.ui.PurchasePro
import com.fenmevan.frigatecctv.ui.SettingsActivity
import com.fenmevan.frigatecctv.ui.StreamActivity
import com.fenmevan.frigatecctv.ui.fragments.CameraFragment
import com.fenmevan.frigatecctv.ui.fragments.EventFragment
import com.fenmevan.frigatecctv.ui.fragments.loginFragment
import com.fenmevan.frigatecctv.ui.splashActivity
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun splashShowsVersionThenOpensMainSignedOutWithProOff() {
        // Signing out first makes MainActivity show loginFragment instead of the camera screen.
        Firebase.auth.signOut()
        // A version text of "Version 1.0" is expected on the splash.
        val splash = Robolectric.buildActivity(splashActivity::class.java).setup().get()
        assertEquals("Version 1.0", splash.findViewById<TextView>(R.id.versionText).text.toString())
        // 2100 ms of looper time passes the splash's delayed hand-off to MainActivity.
        ShadowLooper.idleMainLooper(2100, java.util.concurrent.TimeUnit.MILLISECONDS)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        // Building MainActivity from the intent the splash fired follows the real launch path.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        idle()
        assertTrue(main.supportFragmentManager.fragments.any { it is loginFragment })
        // No billing store answers on this host, so the purchase check leaves pro off.
        assertEquals("", MainApp.prefs.proUser())
    }

    @Test
    fun eachScreenInflatesAndThePurchaseButtonLeavesProOff() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        idle()
        assertNotNull(settings.supportFragmentManager.findFragmentById(R.id.settings))

        val purchase = Robolectric.buildActivity(PurchasePro::class.java).setup().get()
        // Tapping twice shows that repeated taps still leave pro off.
        purchase.findViewById<TextView>(R.id.purchaseButton).performClick()
        purchase.findViewById<TextView>(R.id.purchaseButton).performClick()
        idle()
        assertEquals("", MainApp.prefs.proUser())

        // Nothing listens at this address, so only the screen's inflation is checked, not
        // playback.
        val clip = Intent(RuntimeEnvironment.getApplication(), StreamActivity::class.java)
            .putExtra("path", "http://127.0.0.1:9/api/events/1/clip.mp4").putExtra("stream", "event")
        val stream: AppCompatActivity = Robolectric.buildActivity(StreamActivity::class.java, clip).setup().get()
        // The player view must carry the exoPlayer id.
        assertNotNull(stream.findViewById(R.id.exoPlayer))
    }

    @Test
    fun liveViewReportsThatRtmpIsUnavailable() {
        val live = Intent(RuntimeEnvironment.getApplication(), StreamActivity::class.java)
            .putExtra("path", "rtmp://127.0.0.1:9/live/front_door").putExtra("stream", "live")
        Robolectric.buildActivity(StreamActivity::class.java, live).setup()
        // The toast only has to start with "Playback Error"; the rest of its text is not fixed.
        waitFor("the playback error") { ShadowToast.getTextOfLatestToast()?.startsWith("Playback Error") == true }
    }

    @Test
    @Config(qualifiers = "large")
    fun largeScreenHoldsCamerasLeftAndEventsRight() {
        val main = signedInMain()
        val fragments = main.supportFragmentManager
        assertTrue(fragments.findFragmentById(R.id.fragmentHolder) is CameraFragment)
        assertTrue(fragments.findFragmentById(R.id.fragmentHolderRight) is EventFragment)
    }
}
