/*
 * Shows the app version and starts billing initialization, then after a 2-second delay opens
 * MainActivity and closes itself. The delayed task runs through a main-looper Handler, and
 * onDestroy cancels it so an early exit does not launch the next screen.
 */
package com.fenmevan.frigatecctv.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import com.fenmevan.frigatecctv.billing.BillingDataSource
import com.fenmevan.frigatecctv.databinding.ActivitySplashBinding

class splashActivity : AppCompatActivity() {
    private lateinit var binding : ActivitySplashBinding
    private var usernameText  = ""
    /**
     * Bound to the main looper, so the delayed start runs on the UI thread.
     */
    private var handler = Handler(Looper.getMainLooper())
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(LayoutInflater.from(this))
        setContentView(binding.root)
        val version = packageManager.getPackageInfo(packageName,0).versionName
        // Started on every launch; the splash screen does not wait for billing to finish.
        BillingDataSource(this).initializeBilling()
        binding.versionText.text = "Version $version"
        handler.postDelayed({
            startActivity(Intent(this,MainActivity::class.java))
            // Finishing removes the splash screen from the back stack, so Back from MainActivity
            // does not return here.
            finish()
        },2000L)

    }

    override fun onDestroy() {
        // Leaving the splash screen early cancels the pending start of the main screen.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
