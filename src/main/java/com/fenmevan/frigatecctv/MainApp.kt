/*
 * Sets up process-wide state once at app start. onCreate fills the companion fields: the Firebase
 * Analytics and Firestore handles, the application context, a PreferencesHelper and a screen-size
 * flag. It also starts billing, creates the motion notification channel and subscribes to a
 * messaging topic. The companion fields act as globals, and each must be assigned before it is
 * read. mainFragmentId reads the screen-size flag to choose which layout container hosts the main
 * fragment.
 */
package com.fenmevan.frigatecctv

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.fenmevan.frigatecctv.billing.BillingDataSource
import com.fenmevan.frigatecctv.databinding.ActivityMainBinding
import com.fenmevan.frigatecctv.helpers.PreferencesHelper
import kotlin.properties.Delegates

class MainApp : Application() {
    companion object {
        lateinit var prefs: PreferencesHelper
        lateinit var appContext: Context
            private set
        var currentUser: FirebaseUser? = null
        /**
         * Delegates.notNull throws IllegalStateException if this is read before onCreate assigns
         * it.
         */
        var screenSize by Delegates.notNull<Int>() // 0 = small, 1= large
        lateinit var firestore: FirebaseFirestore
        lateinit var firebaseAnalytics: FirebaseAnalytics
    }


    override fun onCreate() {
        // FirebaseInitProvider does this first on a device; a host that starts no content
        // providers, such as Robolectric, needs it here. Once initialised, the call returns that app.
        FirebaseApp.initializeApp(this)
        firebaseAnalytics = Firebase.analytics
        firestore = FirebaseFirestore.getInstance()

        appContext = applicationContext
        prefs = PreferencesHelper(appContext)

        // The mask keeps only the size bits of screenLayout, so a large or xlarge display gives 1,
        // and small, normal or undefined gives 0.
        screenSize = when (this.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
            Configuration.SCREENLAYOUT_SIZE_LARGE, Configuration.SCREENLAYOUT_SIZE_XLARGE -> 1
            else -> 0
        }

        // The BillingDataSource is kept only as a local here; initializeBilling is called once per
        // process start.
        val billing = BillingDataSource(appContext)
        billing.initializeBilling()

        // On API 26 and later, notifications need a channel, so it is created before any can be
        // posted.
        createChannel()

        // subscribeToTopic runs asynchronously, and its result is not checked.
        FirebaseMessaging.getInstance().subscribeToTopic("MotionChannel2")
        super.onCreate()

    }

    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notifications for this channel must use the id "1000"; calling this again with the
            // same id leaves the existing channel's importance unchanged.
            val channel = NotificationChannel("1000", "MotionChannel2", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "CCTV Motion Detected"
            }

            val notificationManager: NotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)

        }
    }

    /**
     * fragmentHolderRight is nullable in the binding, so it exists only in some layout variant,
     * and the large-screen branch depends on that layout being inflated.
     */
    fun mainFragmentId(binding: ActivityMainBinding): Int {
        val id: Int = if (screenSize == 1) {
            binding.mainContent.fragmentHolderRight!!.id
        }
        else {
            binding.mainContent.fragmentHolder.id
        }
        return id
    }

}
