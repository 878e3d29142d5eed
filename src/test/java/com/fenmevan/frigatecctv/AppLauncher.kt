/*
 * Runs the app under Robolectric as a user would see it: start builds the launcher activity,
 * settle drives the main looper and swaps in each activity that gets started, and show writes a
 * PNG of the current screen plus its visible texts. The fields carry state across these calls: the
 * activity on screen, the next screenshot number and how many toasts were already reported.
 */
package com.fenmevan.frigatecctv

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fenmevan.frigatecctv.ui.splashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The start of the app on this host, not a test (the test run leaves it out): Robolectric plays the
 * phone. It launches the launcher activity with MainApp, runs the main looper past the splash
 * delay so that MainActivity opens, and writes what the screen shows: target/screen-N.png and the
 * texts of the visible views and the latest toast. -Dapp.taps="Sign in;Stats" taps the views with those texts in turn,
 * as a user would, writing the screen after each.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppLauncher {
    /**
     * The activity now on screen; settle replaces it whenever the current one starts another.
     */
    private var activity: Activity? = null
    /**
     * Numbers the screenshots 0, 1, 2 and so on, one per show call.
     */
    private var shot = 0
    /**
     * Toast count at the last report, so show prints a toast only when a new one has appeared
     * since.
     */
    private var toasts = 0

    @Test
    fun start() {
        activity = Robolectric.buildActivity(splashActivity::class.java).setup().visible().get()
        show()
        // 2100 ms of looper time moves past the splash delay so the splash starts MainActivity.
        settle(Duration.ofMillis(2100))
        // The property is split on ";" and blank parts dropped; "Sign in;Stats" gives two taps in
        // that order, and an unset property gives none.
        for (text in System.getProperty("app.taps", "").split(";").filter { it.isNotBlank() }) {
            // Searches the current activity's whole window, so views in the drawer and dialogs
            // attached to it count too.
            val view = find(activity!!.window.decorView, text.trim())
            println("== tap \"${text.trim()}\"" + if (view == null) ": no such view on screen" else "")
            // A text with no matching view is only logged; the loop goes on with the next tap.
            view?.performClick()
            settle(Duration.ZERO)
        }
    }

    /** Runs the main looper while the app's requests come back, following each started activity. */
    private fun settle(delay: Duration) {
        val looper = shadowOf(Looper.getMainLooper())
        // Advances the looper clock by delay first, running timed callbacks such as the splash
        // hand-off.
        looper.idleFor(delay)
        // Thirty rounds with a 100 ms real sleep give background requests about three seconds to
        // answer and post their results to the main looper.
        repeat(30) {
            looper.idle()
            Thread.sleep(100)
            // Reading nextStartedActivity consumes the intent, so each started activity is built
            // exactly once and becomes the current one.
            val next = shadowOf(activity).nextStartedActivity
            if (next != null) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(next.component!!.className) as Class<Activity>
                activity = Robolectric.buildActivity(type, next).setup().visible().get()
            }
        }
        show()
    }

    private fun show() {
        val root = activity!!.window.decorView
        val png = File("target/screen-${shot++}.png")
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== ${activity!!.javaClass.simpleName}, screen written to $png")
        texts(root).forEach { println("  $it") }
        // Compares with the count from the previous show, so an old toast is not printed again.
        if (ShadowToast.shownToastCount() > toasts) println("  toast: ${ShadowToast.getTextOfLatestToast()}")
        toasts = ShadowToast.shownToastCount()
    }

    /**
     * Hidden views and everything under them add nothing; a TextView, buttons included, gives its
     * non-blank text, any other leaf its content description.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOfNotNull(view.contentDescription?.toString())
    }

    /**
     * Text matches ignore case and then climb to the nearest clickable ancestor, falling back to
     * the TextView itself; content descriptions must match exactly.
     */
    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString().equals(text, ignoreCase = true) ->
            generateSequence(view as View) { it.parent as? View }.firstOrNull { it.isClickable } ?: view
        view.contentDescription?.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }
}
